/*
 * Runs a real FTP download with FtpFileTransferSwingMonitor and gathers the text of every JLabel
 * in the showing windows on each progress call. It checks that the file name appeared in the
 * dialog, that the monitor's message is cleared at the end, and that no window is left
 * displayable.
 */
package com.fensaro.services.communication.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Swing progress dialog during an FTP download, as FtpTests runs it (needs a display: Xvfb). */
class FtpFileTransferSwingMonitorTest implements FileTransferConstants {

	@TempDir
	Path local;

	/**
	 * Walks the component tree depth first, so labels nested at any depth inside panels are
	 * collected.
	 */
	private static void labels(Component component, Set<String> texts) {
		if (component instanceof JLabel)
			texts.add(((JLabel) component).getText());
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				labels(child, texts);
	}

	@Test
	void showsTheFileNameDuringTheDownloadAndClosesAtTheEnd() throws Exception {
		Set<String> shown = new HashSet<String>();
		// slowed down so that the ProgressMonitor decides to pop its dialog up
		FtpFileTransferSwingMonitor monitor = new FtpFileTransferSwingMonitor() {
			// Calls the real monitor first, so the labels read afterwards reflect this progress
			// value.
			public synchronized void monitorarDownload(FileTransfer ft, String arquivo, long total, long received) {
				super.monitorarDownload(ft, arquivo, total, received);
				for (Window window : Window.getWindows())
					if (window.isShowing())
						labels(window, shown);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		};
		try (FtpTestServer server = new FtpTestServer()) {
			// A 3 000 000-byte file gives many progress calls, each delayed 10 ms by the override
			// above.
			server.put("plugins/big.jar", 3_000_000);
			FileTransfer ft = FileTransfer.getInstance(PROTOCOL_FTP);
			ft.setOptions(MODE_PASSIVE);
			ft.openConnection(server.url("ftp"), null, null);
			ft.chdir("/plugins");
			ft.download("big.jar", local.toString(), monitor);
			ft.closeConnection();
		}
		assertEquals(3_000_000, Files.size(local.resolve("big.jar")));
		assertTrue(shown.contains("big.jar"), "note shown: " + shown);
		// The message must be null once the transfer ends. Every window must also be disposed, not
		// merely hidden, since isDisplayable stays true for a hidden window.
		assertNull(monitor.getMensagem());
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable));
	}
}

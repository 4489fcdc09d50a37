/*
 * Shows download progress in a Swing ProgressMonitor, created on the first report and closed when
 * the transfer ends, fails or is cancelled. A negative byte count, or reaching the total, closes
 * the dialog; cancelling asks the FileTransfer to abort.
 */
package com.fensaro.services.communication.filetransfer;

import com.fensaro.services.communication.filetransfer.exceptions.FileTransferException;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class FtpFileTransferSwingMonitor implements InterfaceMonitorDownload {

	private String titulo;

	private String mensagem;


	private JFrame frame = null;

	private ProgressMonitor progressMonitor = null;


	public FtpFileTransferSwingMonitor() {
		this.titulo = "Download";
		this.mensagem = null;
	}

	public FtpFileTransferSwingMonitor(String titulo) {
		this.titulo = titulo;
	}


	private synchronized void finalizar() {
		if (progressMonitor == null)
			return;
		progressMonitor.close();
		progressMonitor = null;
		frame.dispose();
		frame = null;
		// Clearing the note makes the next download derive it from its file name again, discarding
		// any value set through setMensagem.
		mensagem = null;
	}

	public synchronized void setMensagem(String mensagem) {
		this.mensagem = mensagem;
		if (progressMonitor != null)
			progressMonitor.setNote(mensagem);
	}

	public String getMensagem() {
		return mensagem;
	}


	public synchronized void monitorarDownload(FileTransfer ft, String arquivo,
			long bytesTotal, long bytesRecebidos) {

		if (bytesRecebidos < 0) {
			finalizar();
			return;
		}

		if (progressMonitor == null) {

			if (mensagem == null) {
				mensagem = arquivo;

				int pos = arquivo.lastIndexOf(System.getProperties()
						.getProperty("file.separator"));
				if (pos >= 0 && pos + 1 < arquivo.length())
					mensagem = arquivo.substring(pos + 1);
			}

			frame = new JFrame();
			// Closing this frame exits the whole JVM.
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

			UIManager.put("ProgressMonitor.progressText", titulo);

			// Byte counts are scaled to fit an int using the divisor bytesTotal /
			// Integer.MAX_VALUE + 1. A total of 5,000,000,000 bytes gives divisor 3 and a maximum
			// of 1,666,666,666.
			progressMonitor = new ProgressMonitor(frame, null, mensagem, 0,
					(int) (bytesTotal / (bytesTotal / Integer.MAX_VALUE + 1)));
		}

		// If abortTransfer throws, the dialog stays open and progress is still updated.
		if (progressMonitor.isCanceled()) {
			try {
				ft.abortTransfer();
				finalizar();
				return;
			} catch (FileTransferException ex) {
			}
		}

		progressMonitor.setProgress((int) (bytesRecebidos / (bytesTotal / Integer.MAX_VALUE + 1)));

		if (bytesRecebidos >= bytesTotal)
			finalizar();
	}
}

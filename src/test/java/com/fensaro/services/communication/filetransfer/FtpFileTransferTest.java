/*
 * Exercises the FTP FileTransfer against a local FtpTestServer, started fresh for each test with a
 * new passive-mode client. The tests cover sessions opened with openConnection and on-demand calls
 * that take a full URL instead. They also cover uploads, downloads with resume and abort, remote
 * file and folder operations, FTPS with trusted and untrusted certificates, active mode, and an
 * HTTP proxy. Most tests compare the server's directory tree or the downloaded bytes with what was
 * written. A shared lambda records every monitor call as {total, transferred} in progress.
 */
package com.fensaro.services.communication.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;
import com.fensaro.services.communication.filetransfer.exceptions.CredentialException;
import com.fensaro.services.communication.filetransfer.exceptions.DataTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.DirectoryChangeException;
import com.fensaro.services.communication.filetransfer.exceptions.FileListingException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTP sessions, transfers, remote files, on demand, FTPS, options and proxy. */
class FtpFileTransferTest implements FileTransferConstants {

	@TempDir
	Path local;

	FtpTestServer server;

	FileTransfer ft;

	/** What a monitor was told: {total, transferred} a call. */
	final List<long[]> progress = new ArrayList<long[]>();

	final InterfaceMonitorDownload monitor = (ft, file, total, transferred) -> progress
			.add(new long[] { total, transferred });

	@BeforeEach
	void start() throws Exception {
		server = new FtpTestServer();
		ft = FileTransfer.getInstance(PROTOCOL_FTP);
		// Passive mode is the default for every test; tests that need another mode call setOptions
		// again.
		ft.setOptions(MODE_PASSIVE);
	}

	@AfterEach
	void stop() {
		server.close();
	}

	/**
	 * Fills the file with 'x' bytes and returns the directory, not the file path, because upload
	 * and download take the local directory and the file name separately.
	 */
	private String localFile(String name, int size) throws Exception {
		byte[] content = new byte[size];
		Arrays.fill(content, (byte) 'x');
		Files.write(local.resolve(name), content);
		return local.toString();
	}

	private byte[] read(Path file) throws Exception {
		return Files.readAllBytes(file);
	}

	@Test
	void sessionListsChangesFolderAndCloses() throws Exception {
		server.put("dir/a.txt", 1234);
		Files.createDirectory(server.root.resolve("dir/sub"));
		ft.openConnection(server.url("ftp"), FtpTestServer.USER, FtpTestServer.PASSWORD);
		ft.chdir("dir");
		FTFile[] listing = ft.list(".");
		// Sorted by name so the assertions do not depend on the server's listing order.
		Arrays.sort(listing, (a, b) -> a.getName().compareTo(b.getName()));
		assertEquals(2, listing.length);
		assertEquals("a.txt", listing[0].getName());
		assertEquals(1234, listing[0].getSize());
		assertEquals(FILE_TYPE, listing[0].getType());
		// Listing dates are checked only to the year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), listing[0].getTimestamp().get(Calendar.YEAR));
		assertEquals(DIRECTORY_TYPE, listing[1].getType());
		assertThrows(DirectoryChangeException.class, () -> ft.chdir("missing"));
		ft.closeConnection();
		// After closeConnection, session calls fail with ConnectionException.
		assertThrows(ConnectionException.class, () -> ft.list("."));

		// A host:port without a scheme, with empty credentials, also connects. Listing a file path
		// gives one entry, the file itself.
		ft.openConnection("127.0.0.1:" + server.port, "", "");
		assertEquals(1, ft.list("/dir/a.txt").length);
		ft.closeConnection();
	}

	@Test
	void wrongPasswordAndNoServerAreRefused() throws Exception {
		// A rejected password is CredentialException, while a port with no listener is
		// ConnectionException.
		assertThrows(CredentialException.class,
				() -> ft.openConnection(server.url("ftp"), FtpTestServer.USER, "wrong"));
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertThrows(ConnectionException.class,
				() -> ft.openConnection("ftp://127.0.0.1:" + closedPort + "/", "", ""));
	}

	@Test
	void uploadsIntoCurrentAndGivenFolders() throws Exception {
		localFile("one.txt", 100);
		localFile("two.txt", 200);
		Files.createDirectory(server.root.resolve("up"));
		ft.openConnection(server.url("ftp"), "", "");
		// The three-argument upload writes into the current folder, here the root. The
		// four-argument form takes a remote folder, absolute or relative. The array form pairs
		// local paths, local names and remote names by index, as 2.txt holding two.txt's 200 bytes
		// shows.
		ft.upload(local.toString(), "one.txt", "first.txt");
		ft.upload("/up", local.toString(), "one.txt", "one.txt");
		ft.upload("up", new String[] { local.toString(), local.toString() }, new String[] { "one.txt", "two.txt" },
				new String[] { "1.txt", "2.txt" });
		ft.closeConnection();
		assertEquals(100, Files.size(server.root.resolve("first.txt")));
		assertEquals(100, Files.size(server.root.resolve("up/one.txt")));
		assertEquals(200, Files.size(server.root.resolve("up/2.txt")));
	}

	@Test
	void downloadsOneAndSeveralFilesWithMonitor() throws Exception {
		byte[] a = server.put("dir/a.bin", 70000);
		byte[] b = server.put("dir/b.bin", 10);
		ft.openConnection(server.url("ftp"), "", "");
		// The local file takes the last segment of the remote path, a.bin.
		ft.download("/dir/a.bin", local.toString());
		assertArrayEquals(a, read(local.resolve("a.bin")));

		Path many = Files.createDirectory(local.resolve("many"));
		ft.download("dir", new String[] { "a.bin", "b.bin" }, many.toString());
		assertArrayEquals(b, read(many.resolve("b.bin")));

		Path monitored = Files.createDirectory(local.resolve("monitored"));
		ft.download("dir", new String[] { "a.bin", "b.bin" }, monitored.toString(), monitor);
		assertArrayEquals(a, read(monitored.resolve("a.bin")));
		assertArrayEquals(b, read(monitored.resolve("b.bin")));
		// The first call for a.bin is {70000, 0}, and the list ends with b.bin's {10, 10}.
		assertArrayEquals(new long[] { 70000, 0 }, progress.get(0));
		assertArrayEquals(new long[] { 10, 10 }, progress.get(progress.size() - 1));
		ft.closeConnection();
	}

	@Test
	void resumesPartialLocalFile() throws Exception {
		byte[] content = server.put("big.bin", 100000);
		ft.openConnection(server.url("ftp"), "", "");
		ft.download("/big.bin", local.toString());
		File partial = local.resolve("big.bin").toFile();
		long remoteDate = partial.lastModified();
		// setLength keeps the first 40000 bytes, and the write lands at offset 0. Byte 0 becomes
		// 'X' while the length stays 40000, and the modification time is then set back to what the
		// first download left.
		try (RandomAccessFile file = new RandomAccessFile(partial, "rw")) {
			file.setLength(40000);
			file.write(new byte[] { 'X' });
		}
		partial.setLastModified(remoteDate);

		ft.download("/big.bin", local.toString(), monitor);
		byte[] resumed = read(partial.toPath());
		assertEquals(content.length, resumed.length);
		// 'X' surviving at byte 0 shows the kept bytes were not fetched again; only bytes 40000
		// onward came from the server.
		assertEquals('X', resumed[0]);
		assertArrayEquals(Arrays.copyOfRange(content, 40000, 100000), Arrays.copyOfRange(resumed, 40000, 100000));
		// The second monitor call already reports more than 40000, so the count includes the kept
		// part.
		assertTrue(progress.get(1)[1] > 40000);
		ft.closeConnection();
	}

	@Test
	void monitorAbortStopsTransferAndRemovesPartialFile() throws Exception {
		server.put("big.bin", 5_000_000);
		ft.openConnection(server.url("ftp"), "", "");
		// The monitor aborts at its first call with a positive count, so the 5 000 000-byte file
		// stops early.
		ft.download("/big.bin", local.toString(), (ft, file, total, transferred) -> {
			progress.add(new long[] { total, transferred });
			if (transferred > 0) {
				try {
					ft.abortTransfer();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// The partial file is deleted and the last call reports -1. There were fewer than 100
		// calls, and the session still answers getSize afterwards.
		assertFalse(Files.exists(local.resolve("big.bin")));
		assertEquals(-1, progress.get(progress.size() - 1)[1]);
		assertTrue(progress.size() < 100);
		assertEquals(5_000_000, ft.getSize("/big.bin"));
		ft.closeConnection();
	}

	@Test
	void optionsOverloadAppliesOptionsAndRestoresThem() throws Exception {
		byte[] content = server.put("a.bin", 3000);
		// There is no openConnection; the full URL connects for this call only. The option
		// argument applies only to this call, as ft.options being MODE_PASSIVE again shows.
		ft.download(server.url("ftp") + "a.bin", local.toString(), MODE_ACTIVE);
		assertArrayEquals(content, read(local.resolve("a.bin")));
		assertEquals(MODE_PASSIVE, ft.options);
	}

	@Test
	void remoteFilesAndFolders() throws Exception {
		server.put("f.txt", 42);
		ft.openConnection(server.url("ftp"), "", "");
		assertTrue(ft.makeDir("/made"));
		// Creating an existing folder returns false rather than throwing.
		assertFalse(ft.makeDir("/made"));
		assertTrue(ft.makeDir("d"));
		assertTrue(ft.removeDir("d"));
		assertTrue(ft.makeDirs("/deep/er/est"));
		assertTrue(Files.isDirectory(server.root.resolve("deep/er/est")));
		ft.chdir("made");
		// An absolute path is resolved from the root even while the current folder is /made.
		assertTrue(ft.makeDir("/deep/er/new"));
		ft.chdir("/");
		assertTrue(Files.isDirectory(server.root.resolve("deep/er/new")));
		assertTrue(ft.removeDir("/deep/er/est"));
		assertFalse(Files.exists(server.root.resolve("deep/er/est")));
		assertTrue(ft.rename("f.txt", "g.txt"));
		assertEquals(42, ft.getSize("g.txt"));
		Calendar timestamp = ft.getTimestamp("g.txt");
		// Both sides are compared in whole minutes, so seconds and milliseconds are ignored.
		assertEquals(Files.getLastModifiedTime(server.root.resolve("g.txt")).toMillis() / 60000,
				timestamp.getTimeInMillis() / 60000);
		assertTrue(ft.deleteFile("g.txt"));
		// Deleting a file that is already gone returns false, and getSize and download of it throw
		// FileNotFoundException.
		assertFalse(ft.deleteFile("g.txt"));
		assertThrows(FileNotFoundException.class, () -> ft.getSize("g.txt"));
		assertThrows(FileNotFoundException.class, () -> ft.download("/g.txt", local.toString()));
		ft.closeConnection();
	}

	@Test
	void makeDirsRemovesWhatItCreatedWhenItFails() throws Exception {
		Files.createDirectory(server.root.resolve("kept"));
		ft.openConnection(server.url("ftp"), "", "");
		// The test expects the server to refuse a 300-character segment. makeDirs then returns
		// false and removes kept/new, which it created, but leaves kept, which existed before.
		String tooLong = "x".repeat(300);
		assertFalse(ft.makeDirs("/kept/new/" + tooLong));
		assertTrue(Files.isDirectory(server.root.resolve("kept")));
		assertFalse(Files.exists(server.root.resolve("kept/new")));
		ft.closeConnection();
	}

	@Test
	void onDemandEachCallConnectsAndDisconnects() throws Exception {
		// Every call below gets a full URL and no openConnection is made, so each call connects
		// for itself.
		String url = server.url("ftp");
		localFile("one.txt", 100);
		localFile("two.txt", 200);
		assertTrue(ft.makeDir(url + "od"));
		assertEquals(0, ft.list(url + "od").length);
		// An empty folder and a folder that does not exist both list as zero entries.
		assertEquals(0, ft.list(url + "nothing").length);
		ft.upload(url + "od", local.toString(), "one.txt", "one.txt");
		ft.upload(url + "od", new String[] { local.toString() }, new String[] { "two.txt" }, new String[] { "two.txt" });
		assertEquals(2, ft.list(url + "od").length);
		assertEquals(200, ft.getSize(url + "od/two.txt"));
		ft.getTimestamp(url + "od/two.txt");
		assertThrows(FileNotFoundException.class, () -> ft.getSize(url + "od/zz.txt"));
		assertThrows(FileNotFoundException.class, () -> ft.getTimestamp(url + "od/zz.txt"));
		Path down = Files.createDirectory(local.resolve("down"));
		ft.download(url + "od/one.txt", down.toString());
		ft.download(url + "od", new String[] { "two.txt" }, down.toString());
		assertEquals(200, Files.size(down.resolve("two.txt")));
		assertTrue(ft.deleteFile(url + "od/one.txt"));
		assertTrue(ft.deleteFile(url + "od/two.txt"));
		assertTrue(ft.removeDir(url + "od"));
		assertFalse(Files.exists(server.root.resolve("od")));
	}

	@Test
	void listingRefusedWithAnotherCodeIsAnError() throws Exception {
		// With missing files answered by a code other than 550, download fails with
		// DataTransferException. getSize and getTimestamp then fail with FileListingException
		// instead of FileNotFoundException.
		server.missingIs550 = false;
		ft.openConnection(server.url("ftp"), "", "");
		assertThrows(DataTransferException.class, () -> ft.download("/zz.bin", local.toString()));
		assertThrows(FileListingException.class, () -> ft.getSize("zz.bin"));
		assertThrows(FileListingException.class, () -> ft.getTimestamp("zz.bin"));
		ft.closeConnection();
	}

	@Test
	void onDemandActiveModeRefusedRetriesInPassiveMode() throws Exception {
		// The server is named passiveOnly, yet with MODE_ACTIVE set the on-demand getSize,
		// getTimestamp and download still succeed against it.
		try (FtpTestServer passiveOnly = new FtpTestServer(null, false, false)) {
			byte[] content = passiveOnly.put("d/a.bin", 3000);
			String url = passiveOnly.url("ftp") + "d/a.bin";
			ft.setOptions(MODE_ACTIVE);
			assertEquals(3000, ft.getSize(url));
			ft.getTimestamp(url);
			ft.download(url, local.toString());
			assertArrayEquals(content, read(local.resolve("a.bin")));
		}
	}

	@Test
	void ftpsExplicitAndImplicitCheckTheServerCertificate() throws Exception {
		File keystore = FtpTestServer.trustedKeystore();
		localFile("one.txt", 5000);
		// Each FTPS mode is combined with passive mode by bitwise OR, and the server's boolean
		// argument is true for implicit TLS.
		for (int security : new int[] { EXPLICIT_SSL, IMPLICIT_SSL }) {
			try (FtpTestServer tls = new FtpTestServer(keystore, security == IMPLICIT_SSL)) {
				FileTransfer ftps = FileTransfer.getInstance(PROTOCOL_FTP);
				ftps.setOptions(security | MODE_PASSIVE);
				String url = tls.url("ftps");
				assertTrue(ftps.makeDirs(url + "s/t"));
				ftps.upload(url + "s/t", local.toString(), "one.txt", "one.txt");
				Path down = Files.createTempDirectory(local, "down");
				ftps.download(url + "s/t/one.txt", down.toString(), monitor);
				assertEquals(5000, Files.size(down.resolve("one.txt")));
				assertEquals("one.txt", ftps.list(url + "s/t")[0].getName());
			}
		}
		try (FtpTestServer untrusted = new FtpTestServer(FtpTestServer.newKeystore(), false)) {
			FileTransfer ftps = FileTransfer.getInstance(PROTOCOL_FTP);
			ftps.setOptions(EXPLICIT_SSL | MODE_PASSIVE);
			// A certificate from a keystore the client does not trust makes the call fail with
			// ConnectionException.
			assertThrows(ConnectionException.class, () -> ftps.list(untrusted.url("ftps")));
		}
	}

	@Test
	void activeModeWithForcedAddressAndIncrementalChdir() throws Exception {
		byte[] content = server.put("a/b/c.bin", 20000);
		ft.setOptions(MODE_ACTIVE | FORCED_IP_ADDRESS | CHDIR_INCREMENTAL);
		ft.openConnection(server.url("ftp"), "", "");
		// With FORCED_IP_ADDRESS, the active-mode address is published through the ftp4j system
		// property as the loopback address.
		assertEquals("127.0.0.1", System.getProperty("ftp4j.activeDataTransfer.hostAddress"));
		// With CHDIR_INCREMENTAL the missing middle segment does not stop the change, and the
		// listing shows the session ended in the folder holding c.bin.
		ft.chdir("/a/missing/b");
		assertEquals("c.bin", ft.list(".")[0].getName());
		ft.download("c.bin", local.toString());
		assertArrayEquals(content, read(local.resolve("c.bin")));
		ft.closeConnection();
	}

	@Test
	void goesThroughHttpProxyWithItsCredentials() throws Exception {
		byte[] content = server.put("p.bin", 30000);
		try (ProxyTestServer proxy = new ProxyTestServer("puser", "ppass")) {
			ft.setProxy("127.0.0.1", proxy.port, "puser", "ppass", null);
			ft.openConnection(server.url("ftp"), "", "");
			ft.download("p.bin", local.toString());
			ft.closeConnection();
			assertArrayEquals(content, read(local.resolve("p.bin")));
			// The control connection is tunnelled with an HTTP CONNECT to the FTP port, and at
			// least three requests reached the proxy.
			assertTrue(proxy.served.contains("CONNECT 127.0.0.1:" + server.port + " HTTP/1.1"));
			assertTrue(proxy.served.size() >= 3);

			FileTransfer refused = FileTransfer.getInstance(PROTOCOL_FTP);
			refused.setProxy("127.0.0.1", proxy.port, "puser", "wrong", null);
			// Wrong proxy credentials surface as ConnectionException, not CredentialException.
			assertThrows(ConnectionException.class, () -> refused.openConnection(server.url("ftp"), "", ""));
		}
	}
}

package com.fensaro.services.communication.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;
import com.fensaro.services.communication.filetransfer.exceptions.DataTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CMC transfer, through ControladorDeMensagens and ClienteTransfArquivos, to an FTP service. */
class CmcFileTransferTest implements FileTransferConstants {

	@TempDir
	Path local;

	@Test
	void sessionThroughTheMessagingClient() throws Exception {
		// The try-with-resources stops the server even when an assertion fails.
		try (FtpTestServer service = new FtpTestServer()) {
			byte[] content = service.put("teste/teste.dat", 50000);
			Files.write(local.resolve("up.txt"), new byte[1000]);
			List<long[]> progress = new ArrayList<long[]>();
			FileTransfer cmc = FileTransfer.getInstance(PROTOCOL_CMC);
			// Null username and password are accepted when opening this service.
			cmc.openConnection("messaging://127.0.0.1:" + service.port + "/", null, null);

			cmc.chdir("/teste");
			cmc.download("teste.dat", local.toString(),
					(ft, file, total, transferred) -> progress.add(new long[] { total, transferred }));
			assertArrayEquals(content, Files.readAllBytes(local.resolve("teste.dat")));
			// The last progress call reports the full size as both total and transferred.
			assertArrayEquals(new long[] { 50000, 50000 }, progress.get(progress.size() - 1));

			assertTrue(cmc.makeDirs("/d1/d2"));
			cmc.upload("/d1/d2", local.toString(), "up.txt", "up.txt");
			assertEquals(1000, cmc.getSize("/d1/d2/up.txt"));
			// Only the year of the returned timestamp is checked.
			assertEquals(Calendar.getInstance().get(Calendar.YEAR),
					cmc.getTimestamp("/d1/d2/up.txt").get(Calendar.YEAR));
			assertTrue(cmc.rename("/d1/d2/up.txt", "/d1/d2/moved.txt"));
			FTFile[] listing = cmc.list("/d1/d2");
			assertEquals("moved.txt", listing[0].getName());
			assertEquals(FILE_TYPE, listing[0].getType());
			// After the move, d2 is the only entry of /d1, and it lists as a directory.
			assertEquals(DIRECTORY_TYPE, cmc.list("/d1")[0].getType());
			assertTrue(cmc.deleteFile("/d1/d2/moved.txt"));
			assertTrue(cmc.removeDir("/d1/d2"));
			assertFalse(Files.exists(service.root.resolve("d1/d2")));

			// A missing remote file gives FileNotFoundException from getSize but
			// DataTransferException from download. A missing local file gives
			// DataTransferException from upload.
			assertThrows(FileNotFoundException.class, () -> cmc.getSize("/d1/missing.dat"));
			assertThrows(DataTransferException.class, () -> cmc.download("/d1/missing.dat", local.toString()));
			assertThrows(DataTransferException.class, () -> cmc.upload(local.toString(), "missing.txt", "/d1/x.txt"));
			cmc.closeConnection();
			// After closeConnection, calls fail with ConnectionException instead of reconnecting.
			assertThrows(ConnectionException.class, () -> cmc.list("/"));
		}
	}

	@Test
	void refusedConnection() throws Exception {
		int closedPort;
		// Binds a free ephemeral port and closes it at once, so nothing listens there when the
		// client connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		FileTransfer cmc = FileTransfer.getInstance(PROTOCOL_CMC);
		assertThrows(ConnectionException.class,
				() -> cmc.openConnection("messaging://127.0.0.1:" + closedPort + "/", null, null));
	}
}

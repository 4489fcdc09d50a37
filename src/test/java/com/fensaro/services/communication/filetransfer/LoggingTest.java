/*
 * Checks FileTransfer's logging to the console and to filetransfer.log in the working directory.
 * @Order fixes the test order because the first test relies on the static setup running before
 * FileTransfer loads, and the second reads the log that the first leaves behind. The static block
 * deletes any old log, sets DebugExtendido and captures System.out into console.
 */
package com.fensaro.services.communication.filetransfer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Logging to the console and to filetransfer.log, its levels, and -DDebugExtendido. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggingTest implements FileTransferConstants {

	static final Path LOG = Path.of("filetransfer.log");

	static final ByteArrayOutputStream console = new ByteArrayOutputStream();

	// before FileTransfer loads: its static block reads DebugExtendido
	static {
		try {
			Files.deleteIfExists(LOG);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("DebugExtendido", "1");
		// Autoflush makes each line reach console before the assertions read it.
		System.setOut(new PrintStream(console, true));
	}

	static final String INFO = "FtpFileTransfer::SftpFileTransfer() -> Instantiating object...";

	static final String WARN = "FtpFileTransfer::abortTransfer() -> There's no active connection!";

	@Test
	@Order(1)
	void debugExtendidoLogsToFileFromTheStart() throws Exception {
		FileTransfer.getInstance(PROTOCOL_FTP);
		// The constructor's info line is expected in the file even though setLogger was never
		// called.
		assertTrue(Files.readString(LOG).contains(INFO));
	}

	@Test
	@Order(2)
	void consoleAndLevels() throws Exception {
		FileTransfer ft = FileTransfer.getInstance(PROTOCOL_FTP);
		// At WARN, the info line from the next getInstance must not reach the console, while
		// abortTransfer() with no connection logs its warning.
		ft.setLogger(false, FileTransfer.LOG_LEVEL_WARN);
		FileTransfer.getInstance(PROTOCOL_FTP);
		assertThrows(ConnectionException.class, () -> ft.abortTransfer());
		assertFalse(console.toString().contains(INFO));
		assertTrue(console.toString().contains(WARN));

		ft.setLogger(false, FileTransfer.LOG_LEVEL_OFF);
		// reset() drops earlier output, so the OFF check sees only what follows.
		console.reset();
		assertThrows(ConnectionException.class, () -> ft.abortTransfer());
		assertFalse(console.toString().contains(WARN));

		// At ERROR the warning is kept out of the file, and at WARN it is written; while logging
		// goes to the file, the console must stay empty.
		ft.setLogger(true, FileTransfer.LOG_LEVEL_ERROR);
		assertThrows(ConnectionException.class, () -> ft.abortTransfer());
		assertFalse(Files.readString(LOG).contains(WARN));
		ft.setLogger(true, FileTransfer.LOG_LEVEL_WARN);
		assertThrows(ConnectionException.class, () -> ft.abortTransfer());
		assertTrue(Files.readString(LOG).contains(WARN));
		assertTrue(console.toString().isEmpty());
	}
}

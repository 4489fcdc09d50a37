/*
 * Checks that each protocol constant yields one FileTransfer class, with HTTP and HTTPS sharing
 * HttpFileTransfer. It also checks that an unhandled code is refused and that the library version
 * string is fixed.
 */
package com.fensaro.services.communication.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;

import java.io.IOException;
import java.net.URL;

import org.junit.jupiter.api.Test;

/** The factory and the version. */
class FileTransferTest implements FileTransferConstants {

	@Test
	void factoryGivesOneClassPerProtocol() throws Exception {
		assertEquals(FtpFileTransfer.class, FileTransfer.getInstance(PROTOCOL_FTP).getClass());
		assertEquals(HttpFileTransfer.class, FileTransfer.getInstance(PROTOCOL_HTTP).getClass());
		assertEquals(HttpFileTransfer.class, FileTransfer.getInstance(PROTOCOL_HTTPS).getClass());
		assertEquals(SftpFileTransfer.class, FileTransfer.getInstance(PROTOCOL_SFTP).getClass());
		assertEquals(CmcFileTransfer.class, FileTransfer.getInstance(PROTOCOL_CMC).getClass());
		// An unhandled protocol code throws UnsupportedProtocolException rather than returning
		// null.
		assertThrows(UnsupportedProtocolException.class, () -> FileTransfer.getInstance(6));
		assertEquals("01.00.03", FileTransfer.getVersion());
		// the factory makes ftps and sftp URLs parse; they are not opened as URL connections
		assertThrows(IOException.class, () -> new URL("sftp://127.0.0.1/a.txt").openConnection());
	}
}

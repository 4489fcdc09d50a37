/*
 * Stream handler for ftps and sftp URLs that lets URL objects be built and parsed but refuses to
 * open connections.
 */
package com.fensaro.services.communication.filetransfer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class SecureFtpURLStreamHandler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		throw new IOException("Can't open URL connection (URL = '" + url + "') -- use FileTransfer.getInstance().");
	}
}

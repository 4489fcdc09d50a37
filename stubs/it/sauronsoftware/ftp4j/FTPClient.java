/*
 * Maps ftp4j-style calls onto the wrapped Commons Net client. The settings stay in fields; each
 * transfer re-sends type and mode through prepareTransfer and then runs the copy loop in transfer.
 * abortCurrentDataTransfer can cut that loop through the aborted flag and the open data stream.
 */
package it.sauronsoftware.ftp4j;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Stand-in for ftp4j's FTPClient (no registry here serves ftp4j), written from
 * the project's calls, with only the members it calls. The protocol work is
 * handed to Apache Commons Net; this class adds what ftp4j's callers expect:
 * a refused command throws FTPException with the server's reply code, TLS
 * (implicit or AUTH TLS, data channel protected too) through the
 * SSLSocketFactory it is given, connectors, listeners and aborts.
 * Every transfer is binary.
 */
public class FTPClient {

	public static final int SECURITY_FTP = 0;

	public static final int SECURITY_FTPS = 1;

	public static final int SECURITY_FTPES = 2;

	public static final int TYPE_BINARY = FTP.BINARY_FILE_TYPE;

	private final Client client = new Client();

	private int security = SECURITY_FTP;

	private SSLSocketFactory sslSocketFactory = null;

	private boolean passive = true;

	/**
	 * Starts as binary in this stub, unlike ftp4j, whose client starts in TYPE_AUTO and picks
	 * textual or binary mode from the file name.
	 */
	private int type = TYPE_BINARY;

	private volatile boolean aborted = false;

	private volatile Closeable dataStream = null;

	/** Commons Net's client, with TLS put on the control and data sockets. */
	private class Client extends org.apache.commons.net.ftp.FTPClient {

		protected void _connectAction_() throws IOException {
			if (security == SECURITY_FTPS)
				_socket_ = secure(_socket_);
			super._connectAction_();
			if (security == SECURITY_FTPES) {
				if (sendCommand("AUTH", "TLS") != 234)
					throw new IOException("AUTH TLS refused: " + getReplyString());
				_socket_ = secure(_socket_);
				_input_ = _socket_.getInputStream();
				_output_ = _socket_.getOutputStream();
				_controlInput_ = new BufferedReader(new InputStreamReader(_input_, getControlEncoding()));
				_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_output_, getControlEncoding()));
			}
		}

		protected Socket _openDataConnection_(String command, String arg) throws IOException {
			Socket socket = super._openDataConnection_(command, arg);
			return (socket == null || security == SECURITY_FTP) ? socket : secure(socket);
		}
	}

	private Socket secure(Socket plain) throws IOException {
		SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(plain,
				plain.getInetAddress().getHostAddress(), plain.getPort(), true);
		socket.setUseClientMode(true);
		socket.startHandshake();
		return socket;
	}

	private void check(boolean accepted) throws FTPException {
		if (!accepted)
			throw new FTPException(client.getReplyCode(), client.getReplyString().trim());
	}

	/** Type and mode go with each transfer, as ftp4j keeps them on the client side. */
	private void prepareTransfer() throws IOException, FTPException {
		check(client.setFileType(type));
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
			String address = System.getProperty("ftp4j.activeDataTransfer.hostAddress");
			if (address != null)
				client.setReportActiveExternalIPAddress(address);
		}
	}

	private void transfer(Closeable data, InputStream in, OutputStream out, FTPDataTransferListener listener)
			throws IOException, FTPException, FTPAbortedException {
		check(data != null);
		aborted = false;
		dataStream = data;
		if (listener != null)
			listener.started();
		try {
			byte[] buffer = new byte[8192];
			int length;
			while (!aborted && (length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				if (listener != null)
					listener.transferred(length);
			}
		} catch (IOException e) {
			if (!aborted) {
				if (listener != null)
					listener.failed();
				throw e;
			}
		} finally {
			dataStream = null;
			data.close();
		}
		// the server's reply to the transfer, also when it was cut
		boolean completed = client.completePendingCommand();
		if (aborted) {
			if (listener != null)
				listener.aborted();
			throw new FTPAbortedException();
		}
		if (!completed && listener != null)
			listener.failed();
		check(completed);
		if (listener != null)
			listener.completed();
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setConnector(FTPConnector connector) {
		client.setSocketFactory(connector);
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	public boolean isPassive() {
		return passive;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public String[] connect(String host, int port) throws IOException, FTPException {
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			FTPException refused = new FTPException(client.getReplyCode(), client.getReplyString().trim());
			client.disconnect();
			throw refused;
		}
		return client.getReplyStrings();
	}

	public void login(String username, String password) throws IOException, FTPException {
		check(client.login(username, password));
		if (security != SECURITY_FTP) {
			check(FTPReply.isPositiveCompletion(client.sendCommand("PBSZ", "0")));
			check(FTPReply.isPositiveCompletion(client.sendCommand("PROT", "P")));
		}
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		try {
			if (sendQuitCommand)
				client.logout();
		} finally {
			client.disconnect();
		}
	}

	public String currentDirectory() throws IOException, FTPException {
		String directory = client.printWorkingDirectory();
		check(directory != null);
		return directory;
	}

	public void changeDirectory(String path) throws IOException, FTPException {
		check(client.changeWorkingDirectory(path));
	}

	public void changeDirectoryUp() throws IOException, FTPException {
		check(client.changeToParentDirectory());
	}

	public void createDirectory(String directoryName) throws IOException, FTPException {
		check(client.makeDirectory(directoryName));
	}

	public void deleteDirectory(String path) throws IOException, FTPException {
		check(client.removeDirectory(path));
	}

	public void deleteFile(String path) throws IOException, FTPException {
		check(client.deleteFile(path));
	}

	public void rename(String oldName, String newName) throws IOException, FTPException {
		check(client.rename(oldName, newName));
	}

	public Date modifiedDate(String path) throws IOException, FTPException {
		java.util.Calendar date = client.mdtmCalendar(path);
		check(date != null);
		return date.getTime();
	}

	public FTPFile[] list(String path) throws IOException, FTPException {
		prepareTransfer();
		org.apache.commons.net.ftp.FTPFile[] entries = client.listFiles(path);
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		FTPFile[] files = new FTPFile[entries.length];
		for (int i = 0; i < entries.length; i++)
			files[i] = new FTPFile(entries[i]);
		return files;
	}

	public void download(String remoteFileName, File localFile)
			throws IOException, FTPException, FTPAbortedException {
		download(remoteFileName, localFile, 0, null);
	}

	public void download(String remoteFileName, File localFile, long restartAt)
			throws IOException, FTPException, FTPAbortedException {
		download(remoteFileName, localFile, restartAt, null);
	}

	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
			throws IOException, FTPException, FTPAbortedException {
		download(remoteFileName, localFile, 0, listener);
	}

	/** Writes the remote file into localFile from restartAt on (REST), telling the listener. */
	public void download(String remoteFileName, File localFile, long restartAt, FTPDataTransferListener listener)
			throws IOException, FTPException, FTPAbortedException {
		try (OutputStream out = new FileOutputStream(localFile, restartAt > 0)) {
			prepareTransfer();
			client.setRestartOffset(restartAt);
			InputStream data = client.retrieveFileStream(remoteFileName);
			transfer(data, data, out, listener);
		}
	}

	/** Sends the stream, from streamOffset on, into the remote file from restartAt on. */
	public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
			FTPDataTransferListener listener) throws IOException, FTPException, FTPAbortedException {
		prepareTransfer();
		inputStream.skip(streamOffset);
		client.setRestartOffset(restartAt);
		OutputStream data = client.storeFileStream(fileName);
		transfer(data, inputStream, data, listener);
	}

	/**
	 * Stops the running transfer by closing its data connection, also when
	 * called from inside the transfer's listener; the transfer then throws
	 * FTPAbortedException, once the server's reply to it has been read.
	 */
	public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException {
		// sendAbortCommand is ignored in this stub: no ABOR is sent and only the data connection
		// is closed, unlike ftp4j, which with true negotiates the abort with the server through
		// ABOR.
		aborted = true;
		Closeable data = dataStream;
		if (data != null)
			data.close();
	}
}

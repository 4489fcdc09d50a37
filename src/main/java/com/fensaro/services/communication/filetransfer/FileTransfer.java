/*
 * Abstract base for protocol-specific file transfer clients, which getInstance picks from a
 * protocol id. It holds shared state: host, port, credentials, proxy settings, option flags and
 * the current local file with its stream. createFile and openFile set the file and stream for
 * subclass transfers. parseUrl splits a URL into host, port, folder and fileName, refusing a URL
 * while connected and requiring one while not. Overloads taking an options argument swap the
 * options field in for a single delegated download call. The constructor builds an SSL socket
 * factory from the platform trust store for subclasses to use.
 */
package com.fensaro.services.communication.filetransfer;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;
import com.fensaro.services.communication.filetransfer.exceptions.CredentialException;
import com.fensaro.services.communication.filetransfer.exceptions.DataTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.DirectoryChangeException;
import com.fensaro.services.communication.filetransfer.exceptions.FileListingException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;
import com.fensaro.services.communication.filetransfer.exceptions.InsufficientPermissionException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedCommandException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;
import com.fensaro.services.communication.filetransfer.io.FileInputStream;
import com.fensaro.services.communication.filetransfer.io.FileOutputStream;
import com.fensaro.services.communication.filetransfer.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class FileTransfer implements FileTransferConstants {


	/**
	 * Levels for setLogger: LOG_LEVEL_OFF switches output off, and any other value is passed to
	 * Logger.setLevel.
	 */
	public static final int LOG_LEVEL_OFF = -1;

	public static final int LOG_LEVEL_INFO = 0;

	public static final int LOG_LEVEL_WARN = 1;

	public static final int LOG_LEVEL_ERROR = 2;


	private SSLContext sslContext = null;

	private TrustManager[] trustManager = null;


	/**
	 * parseUrl reads this to decide whether a URL string may start a new connection or whether a
	 * bare path is meant for the open one.
	 */
	protected boolean connected = false;

	protected boolean connectedByDemand = true;

	/**
	 * Local file last named by createFile or openFile, paired with fos or fis respectively.
	 */
	protected File f = null;

	protected String fileName = "";

	protected FileInputStream fis = null;

	protected String folder = "";

	protected FileOutputStream fos = null;

	/**
	 * Filled by parseUrl from the URL's host part.
	 */
	protected String host = "";

	/**
	 * Bit flags from FileTransferConstants; the download overloads that take options replace it
	 * only for the length of one call.
	 */
	protected int options = 0;

	protected String password = "";

	/**
	 * -1 means no port was given; parseUrl overwrites it only when the URL names a port, so
	 * otherwise an earlier value is kept.
	 */
	protected int port = -1;

	/**
	 * The proxy fields stay null, with proxyPort at -1, until setProxy is called.
	 */
	protected String proxyDomain = null;

	protected String proxyHost = null;

	protected String proxyPassword = null;

	protected int proxyPort = -1;

	protected String proxyUsername = null;

	/**
	 * Always set in a constructed instance, because the constructor throws before reaching the
	 * assignment when SSL setup fails.
	 */
	protected SSLSocketFactory sslSocketFactory = null;

	protected String username = "";


	static {

		// Any value of the DebugExtendido system property turns on SAIDA_ARQUIVO logging at info
		// level when the class loads; otherwise output stays off until setLogger is called.
		String debugExtended = System.getProperty("DebugExtendido");
		if (debugExtended != null) {
			try {
				Logger.setOutput(Logger.SAIDA_ARQUIVO);
				Logger.init("filetransfer",
						"com.fensaro.services.communication.filetransfer");
				Logger.setLevel(Logger.LOG_LEVEL_INFO);
			} catch (Exception ex) {
				System.out
						.println("Unable to initialize logging mechanism!");
				ex.printStackTrace();
			}
		} else
			Logger.setOutput(Logger.SAIDA_OFF);
	}


	protected FileTransfer() throws UnsupportedProtocolException {

		// Any failure, from algorithm lookup to context initialization, surfaces as
		// UnsupportedProtocolException.
		try {
			// Trust managers backed by the platform's default trust store
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			trustManager = trustManagerFactory.getTrustManagers();

			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustManager, new SecureRandom());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new UnsupportedProtocolException("No such algorithm.");
		}

		// Reached only when the try block succeeded, since the catch always throws.
		sslSocketFactory = sslContext.getSocketFactory();
	}


	protected void createFile(String path, String filename)
			throws InsufficientPermissionException, IOException {

		f = new File(path, filename);
		// Recorded before opening, because opening the stream can create the file; on failure,
		// only a file this call created is deleted, never one that existed beforehand.
		boolean existed = f.exists();

		try {
			fos = new FileOutputStream(f);
		} catch (Exception ex) {

			if ((f != null) && !existed)
				f.delete();

			// Failures are mapped as follows: SecurityException becomes
			// InsufficientPermissionException, the package FileNotFoundException becomes an
			// IOException that names a directory, and anything else becomes an IOException
			// carrying the original message.
			if (ex instanceof SecurityException)
				throw new InsufficientPermissionException(
						"Access denied for creating file (path = '" + path
								+ "' -- filename = '" + filename + "').");
			else if (ex instanceof FileNotFoundException)
				throw new IOException("Specified file is a directory (path = '"
						+ path + "' -- filename = '" + filename + "').");
			else
				throw new IOException(
						"Can't create file output stream (path = '" + path
								+ "' -- filename = '" + filename
								+ "' -- details = '" + ex.getMessage() + "').");
		}
	}

	/**
	 * True when java.net.URL accepts the string; ftps and sftp strings pass once getInstance has
	 * installed its handler factory.
	 */
	protected boolean isUrl(String url) {

		try {
			new URL(url);
			return true;
		} catch (MalformedURLException ex) {
			return false;
		}
	}

	protected void log(int level, String message) {
		Logger.println(level, message);
	}

	protected void log(int level, Throwable throwable) {
		Logger.println(level, throwable);
	}

	protected void openFile(String path, String filename)
			throws FileNotFoundException, InsufficientPermissionException {

		f = new File(path, filename);

		// f is assigned even when opening fails; library exceptions are translated to the
		// package's own FileNotFoundException and InsufficientPermissionException.
		try {
			fis = new FileInputStream(f);
		} catch (java.io.FileNotFoundException ex) {
			throw new FileNotFoundException(
					"Can't open local file for reading (path = '" + path
							+ "' / filename = '" + filename + "').");
		} catch (SecurityException ex) {
			throw new InsufficientPermissionException(
					"Can't open local file -- no such permission (path = '"
							+ path + "' / filename = '" + filename + "').");
		}
	}

	/**
	 * There are four cases, by connection state and by whether str is a URL. A URL while
	 * connected, or a non-URL while disconnected, throws. A non-URL while connected returns with
	 * host, folder and fileName untouched. Only a URL while disconnected is parsed.
	 */
	protected void parseUrl(String str, boolean urlToFile)
			throws ConnectionException {

		URL myUrl = null;
		String fullPath = null;
		int posLastSlash = -1;

		if (connected && isUrl(str))
			throw new ConnectionException(
					"Impossible to open connection while already connected!");

		else if ((!connected) && (!isUrl(str)))
			throw new ConnectionException(
					"Connection isn't opened (and string isn't an URL)!");

		else if (connected && (!isUrl(str)))
			return;

		else
			try {
				// isUrl has already accepted str, so the empty catch is not reached on this path.
				myUrl = new URL(str);
			} catch (MalformedURLException ex) {
			}

		host = myUrl.getHost();
		if (myUrl.getPort() != -1)
			port = myUrl.getPort();

		// Backslashes become slashes first, then doubled slashes at either end are squeezed to
		// one: '//a/b//' becomes '/a/b/'. Only the ends are touched, so '/a//b' stays as it is.
		fullPath = myUrl.getPath().replaceAll("\\\\", "/");

		// Collapse repeated leading and trailing slashes
		while (fullPath.length() > 1 && fullPath.charAt(0) == '/'
				&& fullPath.charAt(1) == '/')
			fullPath = fullPath.substring(1, fullPath.length());
		while (fullPath.length() > 1
				&& fullPath.charAt(fullPath.length() - 1) == '/'
				&& fullPath.charAt(fullPath.length() - 2) == '/')
			fullPath = fullPath.substring(0, fullPath.length() - 1);

		if (!urlToFile) {
			fileName = "";
			folder = fullPath;
		} else if (fullPath.length() == 0 || fullPath.equals("/"))
			throw new ConnectionException(
					"Invalid URL (filename not specified -- URL = '" + str
							+ "').");
		else {
			// Path '/pub/in/a.txt' gives fileName 'a.txt' and folder '/pub/in'. '/a.txt' (slash at
			// index 0) or a path without a slash gives folder '/'. A trailing slash, as in
			// '/pub/', leaves fileName empty and folder '/pub'.
			posLastSlash = fullPath.lastIndexOf('/');
			fileName = fullPath.substring(posLastSlash + 1);
			if (posLastSlash == -1 || posLastSlash == 0)
				folder = "/";
			else
				folder = fullPath.substring(0, posLastSlash);
		}
	}



	public abstract void abortTransfer() throws ConnectionException,
			UnsupportedCommandException;

	public abstract boolean deleteFile(String fileName)
			throws ConnectionException, CredentialException,
			DirectoryChangeException, UnsupportedCommandException;

	public abstract void chdir(String dir) throws ConnectionException,
			CredentialException, DirectoryChangeException,
			UnsupportedCommandException;

	public abstract void closeConnection() throws UnsupportedCommandException;

	public abstract void download(String fileUrl, String localFileOrPath)
			throws ConnectionException, CredentialException,
			DataTransferException, DirectoryChangeException,
			InsufficientPermissionException, FileNotFoundException;

	/**
	 * The caller's options apply to this one call only; the previous value is restored in the
	 * finally block even when the download throws, and the other options overloads follow the same
	 * pattern.
	 */
	public void download(String fileUrl, String localFileOrPath, int options)
			throws ConnectionException, CredentialException,
			DataTransferException, DirectoryChangeException,
			InsufficientPermissionException, FileNotFoundException {
		int _options = this.options;
		setOptions(options);
		try {
			download(fileUrl, localFileOrPath);
		} finally {
			this.options = _options;
		}
	}

	public abstract void download(String fileUrl, String localFileOrPath,
			InterfaceMonitorDownload monitor) throws ConnectionException,
			CredentialException, DataTransferException,
			DirectoryChangeException, InsufficientPermissionException,
			FileNotFoundException;

	public void download(String fileUrl, String localFileOrPath,
			InterfaceMonitorDownload monitor, int options)
			throws ConnectionException, CredentialException,
			DataTransferException, DirectoryChangeException,
			InsufficientPermissionException, FileNotFoundException {
		int _options = this.options;
		setOptions(options);
		try {
			download(fileUrl, localFileOrPath, monitor);
		} finally {
			this.options = _options;
		}
	}

	public abstract void download(String folderUrl, String[] fileNames,
			String localPath) throws ConnectionException, CredentialException,
			DataTransferException, DirectoryChangeException,
			InsufficientPermissionException, FileNotFoundException;

	public void download(String folderUrl, String[] fileNames,
			String localPath, int options) throws ConnectionException,
			CredentialException, DataTransferException,
			DirectoryChangeException, InsufficientPermissionException,
			FileNotFoundException {
		int _options = this.options;
		setOptions(options);
		try {
			download(folderUrl, fileNames, localPath);
		} finally {
			this.options = _options;
		}
	}

	public abstract void download(String folderUrl, String[] fileNames,
			String localPath, InterfaceMonitorDownload monitor)
			throws ConnectionException, CredentialException,
			DataTransferException, DirectoryChangeException,
			InsufficientPermissionException, FileNotFoundException;

	public void download(String folderUrl, String[] fileNames,
			String localPath, InterfaceMonitorDownload monitor, int options)
			throws ConnectionException, CredentialException,
			DataTransferException, DirectoryChangeException,
			InsufficientPermissionException, FileNotFoundException {
		int _options = this.options;
		setOptions(options);
		try {
			download(folderUrl, fileNames, localPath, monitor);
		} finally {
			this.options = _options;
		}
	}


	public static FileTransfer getInstance(int protocol)
			throws UnsupportedProtocolException {


		// Local factory that serves ftps and sftp with SecureFtpURLStreamHandler and returns null
		// for all other protocols, which leaves those to the JDK's built-in handlers.
		class SecureFtpURLStreamHandlerFactory implements
				URLStreamHandlerFactory {

			public URLStreamHandler createURLStreamHandler(String protocol) {
				if (protocol.equals("ftps") || protocol.equals("sftp"))
					return new SecureFtpURLStreamHandler();
				return null;
			}
		}
		SecureFtpURLStreamHandlerFactory urlStreamHandlerFactory = new SecureFtpURLStreamHandlerFactory();
		try {
			// The JVM lets this factory be set only once and later attempts throw an Error;
			// ignoring it lets getInstance be called repeatedly.
			URL.setURLStreamHandlerFactory(urlStreamHandlerFactory);
		} catch (Error ex) {
		}

		switch (protocol) {
		case PROTOCOL_FTP:
			return new FtpFileTransfer();
		case PROTOCOL_HTTP:
			return new HttpFileTransfer();
		// HTTP and HTTPS both yield HttpFileTransfer; the protocol id is not passed on to it.
		case PROTOCOL_HTTPS:
			return new HttpFileTransfer();
		case PROTOCOL_SFTP:
			return new SftpFileTransfer();
		case PROTOCOL_CMC:
			return new CmcFileTransfer();
		default:
			throw new UnsupportedProtocolException(
					"Protocol not supported (protocol id = '" + protocol + "').");
		}
	}

	public abstract long getSize(String fileName) throws ConnectionException,
			CredentialException, DirectoryChangeException,
			FileListingException, FileNotFoundException,
			UnsupportedCommandException;

	public abstract Calendar getTimestamp(String fileName)
			throws ConnectionException, CredentialException,
			DirectoryChangeException, FileListingException,
			FileNotFoundException, UnsupportedCommandException;

	/**
	 * Joins the version parts from FileTransferConstants, giving '01.00.03'.
	 */
	public static String getVersion() {
		return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_REVISION;
	}

	public abstract FTFile[] list(String dir) throws ConnectionException,
			CredentialException, FileListingException,
			UnsupportedCommandException;

	public abstract boolean makeDir(String dir) throws ConnectionException,
			CredentialException, DirectoryChangeException,
			UnsupportedCommandException;

	public abstract boolean makeDirs(String dir) throws ConnectionException,
			CredentialException, DirectoryChangeException,
			UnsupportedCommandException;

	public abstract void openConnection(String host, String username,
			String password) throws ConnectionException, CredentialException,
			UnsupportedCommandException;

	public abstract boolean removeDir(String dir) throws ConnectionException,
			CredentialException, DirectoryChangeException,
			UnsupportedCommandException;

	public abstract boolean rename(String oldName, String newName)
			throws ConnectionException, UnsupportedCommandException;

	/**
	 * LOG_LEVEL_OFF stops output and ignores toFile. Otherwise, file output uses the two-argument
	 * Logger.init and console output the one-argument form, and then the level is applied. Errors
	 * are printed, not thrown.
	 */
	public void setLogger(boolean toFile, int level) {
		try {
			if (level == LOG_LEVEL_OFF)
				Logger.setOutput(Logger.SAIDA_OFF);
			else {
				if (toFile) {
					Logger.setOutput(Logger.SAIDA_ARQUIVO);
					Logger.init("filetransfer",
							"com.fensaro.services.communication.filetransfer");
				} else {
					Logger.setOutput(Logger.SAIDA_CONSOLE);
					Logger.init("com.fensaro.services.communication.filetransfer");
				}
				Logger.setLevel(level);
			}
		} catch (Exception ex) {
			System.out.println("Unable to initialize logging mechanism!");
			ex.printStackTrace();
		}
	}

	public void setLogin(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Replaces every flag at once; to combine flags, OR them together, as in MODE_PASSIVE |
	 * CHDIR_INCREMENTAL.
	 */
	public void setOptions(int options) {
		this.options = options;
	}

	/**
	 * The base version only stores the values and never throws; the throws clause lets overriding
	 * classes reject a proxy.
	 */
	public void setProxy(String host, int port, String username,
			String password, String domain) throws UnsupportedCommandException {
		proxyHost = host;
		proxyPort = port;
		proxyUsername = username;
		proxyPassword = password;
		proxyDomain = domain;
	}

	public abstract void upload(String folderUrl, String localPath,
			String fileNames) throws ConnectionException, CredentialException,
			DirectoryChangeException, FileNotFoundException,
			InsufficientPermissionException, DataTransferException,
			UnsupportedCommandException;

	public abstract void upload(String url, String localPath, String fileName,
			String remoteFileName) throws ConnectionException,
			CredentialException, DirectoryChangeException,
			FileNotFoundException, InsufficientPermissionException,
			DataTransferException, UnsupportedCommandException;

	public abstract void upload(String url, String[] localPaths,
			String[] fileNames, String[] remoteFileNames)
			throws ConnectionException, CredentialException,
			DirectoryChangeException, FileNotFoundException,
			InsufficientPermissionException, DataTransferException,
			UnsupportedCommandException;
}

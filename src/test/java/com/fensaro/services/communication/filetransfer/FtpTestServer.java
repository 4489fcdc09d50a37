package com.fensaro.services.communication.filetransfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer for the tests, on 127.0.0.1 and a free port, rooted in a
 * temporary folder: "anonymous" (any password) and USER/PASSWORD, both with
 * write access; plain, explicit or implicit TLS with a keystore made here.
 * LIST of a missing file is answered 550, as RFC 959 says (FtpServer says 450,
 * as it does again when missingIs550 is false). Active mode can be turned off
 * (PORT is then answered 501). The FTP, FTPS, CMC and Swing tests share it.
 */
class FtpTestServer implements AutoCloseable {

	static final String USER = "tester";

	static final String PASSWORD = "secret";

	/**
	 * Used as both the store password and the key password.
	 */
	static final String STORE_PASSWORD = "changeit";

	/**
	 * Cached so that keytool runs once per JVM and the trust store properties always point at the
	 * same file.
	 */
	private static File trustedKeystore = null;

	final Path root;

	final int port;

	private final FtpServer server;

	/**
	 * Volatile because the server's own threads read it while a test may change it.
	 */
	volatile boolean missingIs550 = true;

	/**
	 * A keystore with a new key and a certificate for 127.0.0.1/localhost,
	 * made with the JDK's keytool.
	 */
	static File newKeystore() throws Exception {
		File keystore = Files.createTempDirectory("keystore").resolve("server.p12").toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
				.inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		return keystore;
	}

	/**
	 * The keystore whose certificate the JDK trust store (javax.net.ssl.trustStore) holds.
	 */
	static synchronized File trustedKeystore() throws Exception {
		if (trustedKeystore == null) {
			trustedKeystore = newKeystore();
			// These properties are JVM-wide, and the default SSLContext reads them only once. This
			// must therefore run before the first TLS connection in the JVM.
			System.setProperty("javax.net.ssl.trustStore", trustedKeystore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		return trustedKeystore;
	}

	FtpTestServer() throws Exception {
		this(null, false);
	}

	FtpTestServer(File keystore, boolean implicitSsl) throws Exception {
		this(keystore, implicitSsl, true);
	}

	FtpTestServer(File keystore, boolean implicitSsl, boolean activeEnabled) throws Exception {
		root = Files.createTempDirectory("ftproot");
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		users.setFile(Files.createTempFile("users", ".properties").toFile());
		UserManager userManager = users.createUserManager();
		// Both users share the same password, home folder and write permission.
		for (String name : new String[] { "anonymous", USER }) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(PASSWORD);
			user.setHomeDirectory(root.toString());
			user.setAuthorities(List.of(new WritePermission()));
			userManager.save(user);
		}
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 asks for a free port; the real one is read after start.
		listenerFactory.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setActiveEnabled(activeEnabled);
		listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		if (keystore != null) {
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore);
			ssl.setKeystoreType("PKCS12");
			ssl.setKeystorePassword(STORE_PASSWORD);
			listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
			listenerFactory.setImplicitSsl(implicitSsl);
		}
		Listener listener = listenerFactory.createListener();
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(userManager);
		factory.addListener("default", listener);
		factory.setFtplets(new HashMap<String, Ftplet>(Map.of("missing", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws IOException,
					org.apache.ftpserver.ftplet.FtpException {
				// Only a LIST with an argument naming a missing path is intercepted. SKIP stops
				// the default handler from sending its own 450 as well.
				if (missingIs550 && request.getCommand().equals("LIST") && request.hasArgument()
						&& !session.getFileSystemView().getFile(request.getArgument()).doesExist()) {
					session.write(new DefaultFtpReply(550, "No such file or directory"));
					return FtpletResult.SKIP;
				}
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
		// Read only after start, once port 0 has been bound.
		port = listener.getPort();
	}

	String url(String scheme) {
		return scheme + "://127.0.0.1:" + port + "/";
	}

	/** Writes a file of the given size under the root, returning its content. */
	byte[] put(String path, int size) throws Exception {
		byte[] content = new byte[size];
		for (int i = 0; i < size; i++)
			content[i] = (byte) ('a' + i % 26);
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content);
		return content;
	}

	public void close() {
		server.stop();
	}
}

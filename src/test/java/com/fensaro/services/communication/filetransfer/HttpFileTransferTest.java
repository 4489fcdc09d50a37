package com.fensaro.services.communication.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.services.communication.filetransfer.exceptions.CredentialException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedCommandException;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTTP and HTTPS downloads, direct and through a proxy. */
class HttpFileTransferTest implements FileTransferConstants {

	@TempDir
	Path local;

	HttpServer server;

	String root;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the OS pick a free port, so root is built from the port the server actually
		// bound.
		server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		// root has no trailing slash, so every path appended to it below starts with '/'.
		root = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		// A delay of 0 stops the server without waiting for open exchanges, so the next test's
		// start() gets a fresh server.
		server.stop(0);
	}

	/** Serves /img/<n>.gif with n bytes; anything else is 404. */
	private static <T extends HttpServer> T serve(T server) {
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath();
			// Only /img/<digits>.gif is served; /img/none.gif in the missing-file test gets 404
			// with no body (length -1).
			if (!name.matches("/img/\\d+\\.gif")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// The size is all the digits in the path joined: /img/3000.gif gives 3000, and
				// ".gif" adds no digits.
				byte[] body = body(Integer.parseInt(name.replaceAll("\\D", "")));
				// The exact length is sent as Content-Length, so the client knows the total before
				// the body arrives; the monitor's total checks depend on this.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static byte[] body(int size) {
		byte[] body = new byte[size];
		// Byte i is i cast to a byte, so the content repeats every 256 bytes and a truncated or
		// shifted copy fails assertArrayEquals.
		for (int i = 0; i < size; i++)
			body[i] = (byte) i;
		return body;
	}

	@Test
	void downloadsOneAndSeveralFilesWithMonitor() throws Exception {
		FileTransfer http = FileTransfer.getInstance(PROTOCOL_HTTP);
		// The local file is named after the last path segment, 3000.gif.
		http.download(root + "/img/3000.gif", local.toString());
		assertArrayEquals(body(3000), Files.readAllBytes(local.resolve("3000.gif")));

		List<long[]> progress = new ArrayList<long[]>();
		// The several-file form joins root with each relative path and reports progress through
		// the monitor.
		http.download(root, new String[] { "/img/10.gif", "/img/20000.gif" }, local.toString(),
				(ft, file, total, transferred) -> progress.add(new long[] { total, transferred }));
		assertArrayEquals(body(10), Files.readAllBytes(local.resolve("10.gif")));
		assertArrayEquals(body(20000), Files.readAllBytes(local.resolve("20000.gif")));
		// The first callback comes for 10.gif before any byte (total 10, transferred 0), and the
		// last one ends 20000.gif fully transferred.
		assertArrayEquals(new long[] { 10, 0 }, progress.get(0));
		assertArrayEquals(new long[] { 20000, 20000 }, progress.get(progress.size() - 1));
	}

	@Test
	void missingFileAndUnsupportedCommands() throws Exception {
		FileTransfer http = FileTransfer.getInstance(PROTOCOL_HTTP);
		// The 404 is expected as the package's FileNotFoundException, and listing over HTTP as
		// UnsupportedCommandException.
		assertThrows(FileNotFoundException.class, () -> http.download(root + "/img/none.gif", local.toString()));
		assertThrows(UnsupportedCommandException.class, () -> http.list(root));
	}

	@Test
	void httpsChecksTheServerCertificate() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// trustedKeystore() also points javax.net.ssl.trustStore at this same keystore, so the
		// client trusts the server; its certificate names localhost, the host the URL uses.
		try (FileInputStream in = new FileInputStream(FtpTestServer.trustedKeystore())) {
			keys.load(in, FtpTestServer.STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, FtpTestServer.STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// The null trust managers and random source take the JDK defaults, because the server only
		// has to present its key.
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		serve(https);
		try {
			FileTransfer ft = FileTransfer.getInstance(PROTOCOL_HTTPS);
			ft.download("https://localhost:" + https.getAddress().getPort() + "/img/5000.gif", local.toString());
			assertArrayEquals(body(5000), Files.readAllBytes(local.resolve("5000.gif")));
		} finally {
			https.stop(0);
		}
	}

	@Test
	void goesThroughProxyWithCredentials() throws Exception {
		// The proxy accepts only Basic credentials puser/ppass.
		try (ProxyTestServer proxy = new ProxyTestServer("puser", "ppass")) {
			FileTransfer refused = FileTransfer.getInstance(PROTOCOL_HTTP);
			// Without credentials the proxy answers 407, which is expected to surface as
			// CredentialException.
			refused.setProxy("127.0.0.1", proxy.port, null, null, null);
			assertThrows(CredentialException.class, () -> refused.download(root + "/img/10.gif", local.toString()));

			FileTransfer http = FileTransfer.getInstance(PROTOCOL_HTTP);
			http.setProxy("127.0.0.1", proxy.port, "puser", "ppass", "DOMAIN");
			http.download(root + "/img/4000.gif", local.toString());
			assertArrayEquals(body(4000), Files.readAllBytes(local.resolve("4000.gif")));
			// The proxy records only authorized requests, so this single absolute-URI line shows
			// that the refused attempt left no entry and that the download went through the proxy.
			assertEquals(List.of("GET " + root + "/img/4000.gif HTTP/1.1"), proxy.served);
			// The domain argument is expected to end up in the JDK's NTLM domain property.
			assertEquals("DOMAIN", System.getProperty("http.auth.ntlm.domain"));
		}
	}

	@Test
	void abortStopsTheDownloadAndRemovesTheFile() throws Exception {
		FileTransfer http = FileTransfer.getInstance(PROTOCOL_HTTP);
		List<Long> progress = new ArrayList<Long>();
		// aborts the big file only: what comes after it must not be downloaded either
		InterfaceMonitorDownload aborting = (ft, file, total, transferred) -> {
			// Every transferred value is kept so the last one reported can be checked.
			progress.add(transferred);
			// The abort fires only after bytes have flowed and only for files over 10 bytes, so
			// 10.gif never triggers it.
			if ((transferred > 0) && (total > 10))
				try {
					ft.abortTransfer();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
		};
		http.download(root + "/img/3000000.gif", local.toString(), aborting);
		assertTrue(Files.notExists(local.resolve("3000000.gif")));
		// After an abort, the last progress callback is expected to report -1.
		assertEquals(-1L, progress.get(progress.size() - 1));

		// If the batch went on after the abort, this "kept" text would be replaced by 10 bytes of
		// body().
		Files.writeString(local.resolve("10.gif"), "kept");
		http.download(root, new String[] { "/img/3000000.gif", "/img/10.gif" }, local.toString(), aborting);
		assertTrue(Files.notExists(local.resolve("3000000.gif")));
		assertEquals("kept", Files.readString(local.resolve("10.gif")));
	}
}

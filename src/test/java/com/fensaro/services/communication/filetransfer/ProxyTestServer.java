/*
 * A small HTTP proxy on the loopback address. A daemon accept loop hands each connection to
 * serve(), which reads the request head, checks Proxy-Authorization against a precomputed Basic
 * value, then tunnels a CONNECT or rewrites an absolute-URI request as HTTP/1.0 to the origin.
 * Authorized request lines go into served, a synchronized list because handler threads add to it
 * while tests read it. close() ends the accept loop by closing the server socket.
 */
package com.fensaro.services.communication.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * A small HTTP proxy for the proxy tests, on 127.0.0.1 and a free port:
 * CONNECT tunnels and plain GETs, answering 407 to a request without the
 * Basic credentials it was given. It keeps the request lines it served.
 */
class ProxyTestServer implements AutoCloseable {

	final int port;

	final List<String> served = Collections.synchronizedList(new ArrayList<String>());

	private final ServerSocket server;

	private final String authorization;

	ProxyTestServer(String user, String password) throws IOException {
		// The expected header value is "Basic " plus base64 of user:password encoded in
		// ISO-8859-1.
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		start(() -> {
			// Once close() runs, accept() throws; the catch sends the loop back to isClosed(),
			// which ends it.
			while (!server.isClosed())
				try {
					Socket client = server.accept();
					start(() -> serve(client));
				} catch (IOException e) {
					// closed
				}
		});
	}

	private static void start(Runnable work) {
		Thread thread = new Thread(work);
		// Daemon threads keep the accept loop and any open tunnel from holding the JVM open.
		thread.setDaemon(true);
		thread.start();
	}

	private static void pipe(Socket from, Socket to) {
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			in.transferTo(out);
		} catch (IOException e) {
			// one side closed
		} finally {
			// Closing both sockets when one direction ends also breaks the read in the opposite
			// pipe, so both threads finish.
			try {
				from.close();
				to.close();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reading one byte at a time consumes nothing past the blank line; a client that
			// closes before the head ends is dropped.
			while (head.indexOf("\r\n\r\n") == -1) {
				int c = in.read();
				if (c == -1)
					return;
				head.append((char) c);
			}
			String[] lines = head.toString().split("\r\n");
			String[] request = lines[0].split(" ");
			OutputStream out = client.getOutputStream();
			boolean authorized = false;
			// The header name is matched without regard to case, and the scheme word is turned
			// into "Basic" before comparing; substring(20) skips the 20 characters of
			// "proxy-authorization:".
			for (String line : lines)
				authorized |= line.toLowerCase().startsWith("proxy-authorization:")
						&& line.substring(20).trim().replaceFirst("(?i)^basic ", "Basic ").equals(authorization);
			if (!authorized) {
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
						+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				client.close();
				return;
			}
			served.add(lines[0]);
			if (request[0].equals("CONNECT")) {
				String[] target = request[1].split(":");
				Socket server = new Socket(target[0], Integer.parseInt(target[1]));
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				// One pipe runs on a new thread and the other on this one, so both directions flow
				// until either side closes.
				start(() -> pipe(server, client));
				pipe(client, server);
			} else {
				URL url = new URL(request[1]);
				Socket server = new Socket(url.getHost(), url.getPort());
				// The request goes on in origin form over HTTP/1.0 with Connection: close, so the
				// origin closes after its reply and pipe() ends.
				StringBuilder forward = new StringBuilder(request[0] + " " + url.getFile() + " HTTP/1.0\r\n");
				// Proxy-* and Connection headers are dropped, so the proxy credentials never reach
				// the origin.
				for (int i = 1; i < lines.length; i++)
					if (!lines[i].toLowerCase().startsWith("proxy-") && !lines[i].toLowerCase().startsWith("connection"))
						forward.append(lines[i]).append("\r\n");
				server.getOutputStream().write((forward + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				pipe(server, client);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	public void close() throws IOException {
		server.close();
	}
}

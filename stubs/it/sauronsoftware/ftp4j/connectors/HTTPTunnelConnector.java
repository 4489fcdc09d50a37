package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for ftp4j (no registry here serves it), written from the
 * project's calls: every connection (control, and passive data) goes through
 * an HTTP proxy's CONNECT tunnel, with the proxy's credentials when given.
 */
public class HTTPTunnelConnector extends FTPConnector {

	private final String proxyHost;

	private final int proxyPort;

	private final String proxyUser;

	private final String proxyPass;

	public HTTPTunnelConnector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	public Socket createSocket() {
		return new Socket() {
			public void connect(SocketAddress endpoint, int timeout) throws IOException {
				InetSocketAddress target = (InetSocketAddress) endpoint;
				String hostPort = target.getHostString() + ":" + target.getPort();
				super.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
				String request = "CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort + "\r\n";
				if (proxyUser != null && proxyPass != null) {
					String credentials = proxyUser + ":" + proxyPass;
					request += "Proxy-Authorization: Basic "
							+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
				}
				getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				getOutputStream().flush();
				// the proxy's answer is read up to its blank line, so the tunnel starts clean
				InputStream in = getInputStream();
				StringBuilder answer = new StringBuilder();
				while (answer.indexOf("\r\n\r\n") == -1) {
					int c = in.read();
					if (c == -1)
						break;
					answer.append((char) c);
				}
				String status = answer.toString().split("\r\n", 2)[0];
				if (!status.matches("HTTP/\\d\\.\\d 200.*")) {
					close();
					throw new IOException("Proxy refused the tunnel to " + hostPort + " (" + status + ")");
				}
			}
		};
	}
}

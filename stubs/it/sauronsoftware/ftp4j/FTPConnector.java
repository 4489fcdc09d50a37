package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Stand-in for ftp4j (no registry here serves it), written from the
 * project's calls: makes the sockets of the control and data connections.
 * A connector gives createSocket() an unconnected socket whose connect()
 * reaches the host through it.
 */
public abstract class FTPConnector extends SocketFactory {

	public abstract Socket createSocket() throws IOException;

	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = createSocket();
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return createSocket(host.getHostAddress(), port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return createSocket(host, port);
	}

	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		return createSocket(host.getHostAddress(), port);
	}
}

/*
 * Downloads HTTP and HTTPS URLs into a local directory, either directly or through an HTTP proxy
 * with optional proxy credentials and NTLM domain. Each public download method clears the shared
 * aborted flag and passes each URL to get. get connects, maps the status code to one of the
 * transfer exceptions, creates the local file and streams the body while reporting progress to an
 * optional monitor. abortTransfer only sets that volatile flag, and get checks it between reads.
 * Every other FileTransfer operation logs and throws UnsupportedCommandException.
 */
package com.fensaro.services.communication.filetransfer;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;
import com.fensaro.services.communication.filetransfer.exceptions.CredentialException;
import com.fensaro.services.communication.filetransfer.exceptions.DataTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;
import com.fensaro.services.communication.filetransfer.exceptions.InsufficientPermissionException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedCommandException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

/**
 * Classe derivada de <code>FileTransfer</code>. Ela implementa o download por
 * HTTP / HTTPS, direto ou atrav&eacute;s de um proxy HTTP; o que o HTTP
 * n&atilde;o tem (upload, listagem, diret&oacute;rios...) lan&ccedil;a
 * <code>UnsupportedCommandException</code>.
 */
class HttpFileTransfer extends FileTransfer {

    /**
     * Volatile because abortTransfer may be called from another thread or from inside the monitor
     * callback while get is looping. Only the download methods clear it, so an abort during one
     * file also stops the remaining files of a multi-file download.
     */
    private volatile boolean aborted = false;

    /**
     * Returns the exception instead of throwing it, so each caller can write "throw
     * unsupported(...)" whatever its declared return type.
     */
    private UnsupportedCommandException unsupported(final String command) {
        log(1, "HttpFileTransfer::" + command + "() -> Command not supported by HTTP!");
        return new UnsupportedCommandException("Command not supported by HTTP (command = '" + command + "').");
    }

    /**
	 * Baixa uma URL para <code>localPath/&lt;nome do arquivo da URL&gt;</code>.
	 */
    private void get(final String url, final String localPath, final InterfaceMonitorDownload monitor) throws ConnectionException, CredentialException, DataTransferException, InsufficientPermissionException, FileNotFoundException {
        // Both are assigned inside the try below. code stays -1 only if that try fails, and that
        // path always throws, so the status checks see a real HTTP code.
        HttpURLConnection connection = null;
        int code = -1;
        // Runs outside the try, so a failure here is not reported as ConnectionException.
        parseUrl(url, true);
        try {
            log(0, "HttpFileTransfer::get() -> Requesting '" + url + "'...");
            // Proxy.NO_PROXY makes the connection ignore any proxy that system properties or a
            // ProxySelector would otherwise choose.
            if (proxyHost == null) {
                connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            } else {
                log(0, "HttpFileTransfer::get() -> Using proxy '" + proxyHost + ":" + proxyPort + "' (username = '" + proxyUsername + "' -- domain = '" + proxyDomain + "')...");
                // This is a JVM-wide system property, so the domain also applies to any other NTLM
                // authentication in the process. With no domain the property is left as it was.
                if (proxyDomain != null) {
                    System.setProperty("http.auth.ntlm.domain", proxyDomain);
                }
                connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                // The authenticator answers only proxy challenges, and only when both username and
                // password are set. A 401 from the target server therefore gets no credentials and
                // ends as CredentialException below.
                connection.setAuthenticator(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if ((getRequestorType() != RequestorType.PROXY) || (proxyUsername == null) || (proxyPassword == null)) return null;
                        return new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
                    }
                });
            }
            // The factory must be set before getResponseCode, which opens the connection and
            // performs the TLS handshake.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            // Sends the request. Any exception up to here, such as a bad URL, an unreachable proxy
            // or a TLS failure, becomes ConnectionException.
            code = connection.getResponseCode();
            log(0, "HttpFileTransfer::get() -> Server answered " + code + ".");
        } catch (final Exception e) {
            log(2, "HttpFileTransfer::get() -> Unable to connect to server (host = '" + host + "')!");
            log(2, e);
            throw new ConnectionException("Can't connect to destination (URL = '" + url + "' / detail = '" + e.getMessage() + "').");
        }
        // 404 gives FileNotFoundException, 401 and 407 give CredentialException, and any other
        // code but 200 gives DataTransferException. Each branch disconnects before throwing.
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            log(2, "HttpFileTransfer::get() -> File not found!");
            connection.disconnect();
            throw new FileNotFoundException("Can't download file (URL = '" + url + "').");
        } else if ((code == HttpURLConnection.HTTP_UNAUTHORIZED) || (code == HttpURLConnection.HTTP_PROXY_AUTH)) {
            log(2, "HttpFileTransfer::get() -> Credentials refused (HTTP " + code + ")!");
            connection.disconnect();
            throw new CredentialException("Invalid username/password (URL = '" + url + "' -- HTTP " + code + ").");
        } else if (code != HttpURLConnection.HTTP_OK) {
            log(2, "HttpFileTransfer::get() -> Unexpected answer (HTTP " + code + ")!");
            connection.disconnect();
            throw new DataTransferException("Can't download file (URL = '" + url + "' -- HTTP " + code + ").");
        }
        // The local file is created only after a 200, so an error answer leaves nothing on disk.
        try {
            createFile(localPath, fileName);
        } catch (final IOException e) {
            connection.disconnect();
            throw new DataTransferException(e.getMessage());
        }
        // This is -1 when the server sends no Content-Length, and the monitor then receives -1 as
        // the total.
        final long total = connection.getContentLengthLong();
        long received = 0;
        try (InputStream in = connection.getInputStream()) {
            final byte[] buffer = new byte[8192];
            int length = 0;
            log(0, "HttpFileTransfer::get() -> Trying to get remote file '" + fileName + "' (" + total + " bytes)...");
            if (monitor != null) monitor.monitorarDownload(this, fileName, total, 0);
            // The flag is tested before each read, so an abort takes effect at the next chunk.
            // Reads give at most 8192 bytes, so a 20000-byte body produces at least four monitor
            // calls: 0 first, then one per chunk, ending at 20000.
            while ((!aborted) && ((length = in.read(buffer)) != -1)) {
                fos.write(buffer, 0, length);
                received += length;
                if (monitor != null) monitor.monitorarDownload(this, fileName, total, received);
            }
            // The local stream is closed inside the try, so a failure to close it is handled like
            // a read error.
            fos.close();
        } catch (final IOException e) {
            log(2, "HttpFileTransfer::get() -> Error while retrieving file!");
            log(2, e);
            try {
                fos.close();
            } catch (final IOException ee) {
            }
            // The partial file is deleted and the monitor gets -1 as the transferred count before
            // the exception, which is the same signal an abort gives.
            f.delete();
            if (monitor != null) monitor.monitorarDownload(this, fileName, total, -1);
            throw new DataTransferException("Unexpected error downloading file (URL = '" + url + "' -- detail = '" + e.getMessage() + "').");
        }
        // An abort is not an exception. The partial file is removed, the monitor gets -1, and get
        // returns normally.
        if (aborted) {
            log(2, "HttpFileTransfer::get() -> Transmission aborted!");
            f.delete();
            if (monitor != null) monitor.monitorarDownload(this, fileName, total, -1);
        } else {
            log(0, "HttpFileTransfer::get() -> File retrieved.");
        }
    }

    /**
	 * Construtor.
	 * 
	 * @throws UnsupportedProtocolException
	 *             protocolo n&atilde;o suportado.
	 */
    public HttpFileTransfer() throws UnsupportedProtocolException {
        log(0, "HttpFileTransfer::HttpFileTransfer() -> Instantiating object...");
    }

    public void abortTransfer() {
        log(0, "HttpFileTransfer::abortTransfer() -> Aborting file transfer...");
        aborted = true;
    }

    public void download(final String url, final String localPath) throws ConnectionException, CredentialException, DataTransferException, InsufficientPermissionException, FileNotFoundException {
        download(url, localPath, null);
    }

    public void download(final String url, final String localPath, final InterfaceMonitorDownload monitor) throws ConnectionException, CredentialException, DataTransferException, InsufficientPermissionException, FileNotFoundException {
        // The flag is cleared first, so an abort left over from an earlier download does not
        // cancel this one.
        aborted = false;
        get(url, localPath, monitor);
    }

    public void download(final String rootUrl, final String[] files, final String localPath) throws ConnectionException, CredentialException, DataTransferException, InsufficientPermissionException, FileNotFoundException {
        download(rootUrl, files, localPath, null);
    }

    public void download(final String rootUrl, final String[] files, final String localPath, final InterfaceMonitorDownload monitor) throws ConnectionException, CredentialException, DataTransferException, InsufficientPermissionException, FileNotFoundException {
        aborted = false;
        for (int i = 0; (i < files.length) && (!aborted); i++) {
            get(rootUrl + files[i], localPath, monitor);
        }
    }

    /**
     * Like every method below, this never returns; even the boolean and value-returning ones only
     * throw.
     */
    public void openConnection(final String url, final String username, final String password) throws UnsupportedCommandException {
        throw unsupported("openConnection");
    }

    public void closeConnection() throws UnsupportedCommandException {
        throw unsupported("closeConnection");
    }

    public void chdir(final String dir) throws UnsupportedCommandException {
        throw unsupported("chdir");
    }

    public FTFile[] list(final String dir) throws UnsupportedCommandException {
        throw unsupported("list");
    }

    public boolean makeDir(final String dir) throws UnsupportedCommandException {
        throw unsupported("makeDir");
    }

    public boolean makeDirs(final String dir) throws UnsupportedCommandException {
        throw unsupported("makeDirs");
    }

    public boolean removeDir(final String dir) throws UnsupportedCommandException {
        throw unsupported("removeDir");
    }

    public boolean deleteFile(final String fileName) throws UnsupportedCommandException {
        throw unsupported("deleteFile");
    }

    public boolean rename(final String oldName, final String newName) throws UnsupportedCommandException {
        throw unsupported("rename");
    }

    public long getSize(final String fileName) throws UnsupportedCommandException {
        throw unsupported("getSize");
    }

    public Calendar getTimestamp(final String fileName) throws UnsupportedCommandException {
        throw unsupported("getTimestamp");
    }

    public void upload(final String localPath, final String localFilename, final String remoteFilename) throws UnsupportedCommandException {
        throw unsupported("upload");
    }

    public void upload(final String url, final String localPath, final String localFilename, final String remoteFilename) throws UnsupportedCommandException {
        throw unsupported("upload");
    }

    public void upload(final String url, final String[] localPaths, final String[] localFilenames, final String[] remoteFilenames) throws UnsupportedCommandException {
        throw unsupported("upload");
    }
}

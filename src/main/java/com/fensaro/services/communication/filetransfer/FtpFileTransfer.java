/*
 * Implements the FileTransfer operations over FTP, either plain or with implicit or explicit SSL,
 * on top of one reusable ftp4j FTPClient. Nearly every public operation starts with connect. It
 * parses the URL into inherited fields such as host, port, folder and fileName, and it opens and
 * logs in only when no session is up. The operation then works relative to a remote directory it
 * has saved, restores that directory with chdir and ends with disconnect. Whether that final
 * disconnect really closes the session depends on the inherited connectedByDemand flag:
 * openConnection clears it so one session serves many calls, and closeConnection sets it so later
 * calls close after themselves. Listing steps that get a 501 reply in active mode switch to
 * passive mode and retry once.
 */
package com.fensaro.services.communication.filetransfer;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;
import com.fensaro.services.communication.filetransfer.exceptions.CredentialException;
import com.fensaro.services.communication.filetransfer.exceptions.DataTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.DirectoryChangeException;
import com.fensaro.services.communication.filetransfer.exceptions.FileListingException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;
import com.fensaro.services.communication.filetransfer.exceptions.InsufficientPermissionException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPConnector;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Classe derivada de <code>FileTransfer</code>. Ela implementa o protocolo
 * FTP / FTP sobre SSL (impl&iacute;cito e expl&iacute;cito).
 */
class FtpFileTransfer extends FileTransfer implements FileTransferConstants {

    /**
     * Optional connector, set only by setProxy. connect hands it to the client just before
     * connecting. connect returns early when a session is already up, so a proxy set during an
     * open session only takes effect on the next fresh connection.
     */
    private FTPConnector connector = null;

    /**
     * The single client behind every connection and operation. Its security mode, passive flag and
     * remote working directory persist across calls for as long as the session stays open.
     */
    private FTPClient ftpClient = new FTPClient();

    /**
	 * Troca o diret&oacute;rio remoto um n&iacute;vel por vez (<i>incremental</i>),
	 * ignorando os n&iacute;veis que n&atilde;o puderem ser acessados.
	 * 
	 * @param dir
	 *            diret&oacute;rio de destino.
	 */
    private void chdirIncremental(final String dir) {
        // Prefix shared by every log line of this method.
        final String msgDbg = "FtpFileTransfer::chdirIncremental() -> ";
        String prefix = null;
        String remoteDir = null;
        String destDir = dir;
        log(0, msgDbg + "Changing remote directory to '" + destDir + "'...");
        // A null target is only logged and ignored; no directory change is tried.
        if (destDir == null) return;
        // Backslashes become slashes so that Windows-style paths split on "/" below, e.g. "a\b"
        // becomes "a/b".
        if (destDir.indexOf("\\") != -1) {
            destDir = destDir.replace("\\", "/");
        }
        // Only one trailing slash is removed, so "a/b/" behaves as "a/b". A lone "/" becomes the
        // empty string and reaches the single-component branch below.
        if (destDir.endsWith("/")) {
            destDir = destDir.substring(0, destDir.length() - 1);
        }
        // For an absolute path the first step must start at the root. prefix keeps "/" until some
        // step succeeds and is then cleared, because later steps are relative to the directory
        // just entered.
        prefix = destDir.startsWith("/") ? "/" : "";
        // No slash left means a single component, which gets one direct change attempt. A failure
        // is only logged.
        if (destDir.indexOf("/") == -1) {
            try {
                log(0, msgDbg + "Changing to '" + destDir + "'...");
                ftpClient.changeDirectory(destDir);
                log(0, msgDbg + "Directory changed.");
                prefix = "";
            } catch (final Exception e) {
                log(1, msgDbg + "WARN: unable to change to '" + destDir + "'!");
            }
        } else {
            // Enters the path one level at a time. For "/a/b/c" it tries "/a", then "b", then "c".
            // A level that fails is logged and skipped, and the walk goes on with the next one.
            final StringTokenizer st = new StringTokenizer(destDir, "/");
            while (st.hasMoreTokens()) {
                remoteDir = null;
                try {
                    // If the first absolute step fails, prefix is still "/", so the next component
                    // is tried from the root. For example, "/a/b" with no "/a" goes on to try
                    // "/b".
                    remoteDir = prefix + st.nextToken();
                    log(0, msgDbg + "Changing to '" + remoteDir + "'...");
                    ftpClient.changeDirectory(remoteDir);
                    log(0, msgDbg + "Directory changed.");
                    prefix = "";
                } catch (final Exception e) {
                    log(1, msgDbg + "WARN: unable to change to '" + remoteDir + "'!");
                }
            }
        }
    }

    /**
     * Used by rename, which never opens a connection itself and so needs a session to be up
     * already.
     */
    private void checkIfConnected() throws ConnectionException {
        if ((ftpClient == null) || (ftpClient.isConnected() == false)) {
            log(1, "FtpFileTransfer::checkIfConnected() -> There's no active connection!");
            throw new ConnectionException("There is no active connection!");
        }
    }

    /**
     * Proves that the parent of path exists by entering each component except the last, then
     * returns to the directory saved at the start. A missing level surfaces as the
     * DirectoryChangeException thrown by chdir. When CHDIR_INCREMENTAL is set, chdir skips levels
     * it cannot enter instead of throwing, so this check cannot fail on a missing component.
     */
    private void checkIfParentExists(final String path, final boolean urlToFile) throws ConnectionException, CredentialException, DirectoryChangeException {
        StringTokenizer st = null;
        String previousDir = null;
        int tokens = 0;
        int i = 0;
        String p = null;
        // The regex "\\\\" matches one backslash, so every backslash becomes "/" before the slash
        // handling below.
        String normalizedPath = path.replaceAll("\\\\", "/");
        // Collapses leading duplicate slashes one at a time, e.g. "//a" becomes "/a". The length
        // check keeps the charAt(1) lookup in range.
        while ((normalizedPath.length() > 1) && (normalizedPath.charAt(0) == '/') && (normalizedPath.charAt(1) == '/')) {
            normalizedPath = normalizedPath.substring(1, normalizedPath.length());
        }
        // Likewise collapses trailing duplicate slashes, so "a//" becomes "a/".
        while ((normalizedPath.length() > 1) && (normalizedPath.charAt(normalizedPath.length() - 1) == '/') && (normalizedPath.charAt(normalizedPath.length() - 2) == '/')) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
        }
        // The root alone has no parent to check. It is an error for directory operations
        // (urlToFile false) and passes silently when the URL points to a file.
        if (normalizedPath.equals("/") && (urlToFile == false)) {
            log(1, "FtpFileTransfer::checkIfParentExists() -> There's no parent for root directory (/)!");
            throw new DirectoryChangeException("There's no root for the root directory (/).");
        } else if (normalizedPath.equals("/") && (urlToFile == true)) return;
        // StringTokenizer skips empty tokens, so adding the slash does not change the token count
        // used below.
        if (!normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath + "/";
        }
        st = new StringTokenizer(normalizedPath, "/");
        tokens = st.countTokens();
        try {
            // The directory is saved so the walk can be undone at the end. If it cannot be read,
            // "." is used, which makes the final chdir stay where the walk ended.
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::checkIfParentExists() -> Directory before doing chdir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(0, "FtpFileTransfer::checkIfParentExists() -> Couldn't get current directory!");
            previousDir = ".";
        }
        // Visits tokens - 1 levels, so the last component is never entered. For "/a/b/c" there are
        // 3 tokens, so chdir("/a") and then chdir("b") run, and "c" is not touched.
        for (i = 0; i < tokens - 1; i++) {
            // Only the first component of an absolute path gets the leading "/". The later ones
            // are relative to the level just entered.
            p = ((i == 0) && normalizedPath.startsWith("/")) ? "/" : "";
            p = p + st.nextToken();
            chdir(p);
        }
        chdir(previousDir);
    }

    /**
	 * Tenta conectar ao servidor FTP.
	 * 
	 * @param url
	 *            host/URL.
	 * @param urlToFile
	 *            indica se cont&eacute;m um arquivo o qual a URL referencia.
	 * @throws ConnectionException
	 *             erro durante tentativa de conex&atilde;o.
	 * @throws CredentialException
	 *             problema com o login e/ou senha.
	 */
    private void connect(final String url, final boolean urlToFile) throws ConnectionException, CredentialException {
        // parseUrl runs before the early return, so folder and fileName are refreshed on every
        // call, even when an open session is reused.
        parseUrl(url, urlToFile);
        // An already connected client is reused as it is. Security, port, proxy, login and mode
        // are only applied on a fresh connection.
        if ((ftpClient != null) && (ftpClient.isConnected() == true)) return;
        try {
            // The option flags are bit masks tested with &. Implicit SSL takes precedence when
            // both SSL bits are set.
            if ((options & IMPLICIT_SSL) > 0) {
                log(0, "FtpFileTransfer::connect() -> Setting SSL implicit = ON...");
                ftpClient.setSecurity(FTPClient.SECURITY_FTPS);
                // -1 marks a port the URL did not give. Implicit SSL then defaults to 990, while
                // explicit SSL and plain FTP fall through to the default of 21 below.
                if (port == -1) {
                    port = 990;
                }
            } else if ((options & EXPLICIT_SSL) > 0) {
                log(0, "FtpFileTransfer::connect() -> Setting SSL explicit = ON...");
                ftpClient.setSecurity(FTPClient.SECURITY_FTPES);
            } else {
                log(0, "FtpFileTransfer::connect() -> Setting standard FTP (no SSL)...");
                ftpClient.setSecurity(FTPClient.SECURITY_FTP);
            }
        } catch (final Exception e) {
            log(2, "FtpFileTransfer::connect() -> Can't set security options!");
            log(2, e);
            throw new ConnectionException("Can't set security options (detail = '" + e.getMessage() + "').");
        }
        // The socket factory is applied in every mode, including plain FTP. The client only uses
        // it for the SSL modes.
        ftpClient.setSSLSocketFactory(sslSocketFactory);
        if (port == -1) {
            port = 21;
        }
        if (connector != null) {
            ftpClient.setConnector(connector);
        }
        try {
            log(0, "FtpFileTransfer::connect() -> Connecting to '" + host + "' on port " + port + " (username = '" + username + "')...");
            ftpClient.connect(host, port);
            // With FORCED_IP_ADDRESS set, a second plain socket is opened to the same host and
            // port only to learn which local interface reaches the server. That address is then
            // announced for active-mode data connections.
            if ((options & FORCED_IP_ADDRESS) > 0) {
                Socket probeSocket = new Socket(host, port);
                InetAddress localAddr = null;
                short[] addrShorts = new short[4];
                byte[] addrBytes = null;
                String localIp = null;
                ServerSocket serverSocket = null;
                log(0, "FtpFileTransfer::connect() -> Using forced IP address (for active file transfers)!");
                log(0, "FtpFileTransfer::connect() -> Trying to get socket's IP address...");
                localAddr = probeSocket.getLocalAddress();
                probeSocket.close();
                // When the probe reports no usable address (null or the wildcard), the local
                // address of a throwaway ServerSocket on a free port is used instead.
                if ((localAddr == null) || (localAddr.isAnyLocalAddress())) {
                    serverSocket = new ServerSocket(0);
                    log(1, "FtpFileTransfer::connect() -> IP address from socket is '0.0.0.0'! Trying to get from ServerSocket...");
                    localAddr = serverSocket.getInetAddress();
                    serverSocket.close();
                }
                addrBytes = localAddr.getAddress();
                for (int i = 0; i < 4; i++) {
                    addrShorts[i] = addrBytes[i];
                    if (addrShorts[i] < 0) {
                        addrShorts[i] += 256;
                    }
                }
                localIp = addrShorts[0] + "." + addrShorts[1] + "." + addrShorts[2] + "." + addrShorts[3];
                log(0, "FtpFileTransfer::connect() -> Local IP address = '" + localIp + "'.");
                // A JVM-wide system property that ftp4j reads for the host address of active
                // transfers. It therefore affects every FTPClient in the process, not just this
                // one.
                System.setProperty("ftp4j.activeDataTransfer.hostAddress", localIp);
            }
            log(0, "FtpFileTransfer::connect() -> Connected successfully to server!");
        } catch (final Exception e) {
            log(2, "FtpFileTransfer::connect() -> Unable to connect to server (host = '" + host + "' -- port = '" + port + "')!");
            log(2, e);
            throw new ConnectionException("Can't connect to destination (host = '" + host + "' / port = '" + port + "' / detail = '" + e.getMessage() + "').");
        }
        try {
            // Both credentials must be non-null and non-empty to be sent. Otherwise the login is
            // anonymous.
            if ((username != null) && (password != null) && (username.length() > 0) && (password.length() > 0)) {
                log(0, "FtpFileTransfer::connect() -> Sending credentials (login = '" + username + "')...");
                ftpClient.login(username, password);
            } else {
                log(0, "FtpFileTransfer::connect() -> Sending credentials (login = 'anonymous')...");
                ftpClient.login("anonymous", "anonymous@example.com");
            }
        } catch (final Exception e) {
            log(2, "FtpFileTransfer::connect() -> Unable to login!");
            log(2, e);
            // closeConnection also sets connectedByDemand to true, so after a failed login the
            // object is back in close-after-each-call mode, even when openConnection started it.
            closeConnection();
            throw new CredentialException("Invalid username/password (detail = '" + e.getMessage() + "').");
        }
        // The mode is chosen from the options on each fresh connection. The listing steps may
        // later switch to passive mode after a 501 reply, and that choice lasts for the rest of
        // the session.
        if ((options & MODE_PASSIVE) > 0) {
            log(0, "FtpFileTransfer::connect() -> Enabling passive mode...");
            ftpClient.setPassive(true);
        } else {
            log(0, "FtpFileTransfer::connect() -> Enabling active mode...");
            ftpClient.setPassive(false);
        }
        // The inherited flag that chdir reads to tell whether it opened the connection itself.
        connected = true;
    }

    /**
     * Closes only in close-after-each-call mode. After openConnection the flag is false, so this
     * is a no-op and the session stays open for the next call.
     */
    private void disconnect() {
        if (connectedByDemand == true) {
            closeConnection();
        }
    }

    /**
     * Streams the inherited fis under the given remote name into the current remote directory. It
     * relies on openFile having set fis and f first. On failure the connection is dropped (in
     * close-after-each-call mode) and a DataTransferException is thrown.
     */
    private void send(final String filename) throws DataTransferException {
        try {
            log(0, "FtpFileTransfer::send() -> Sending file '" + filename + "' (" + f.length() + " bytes)...");
            // Restart position 0 and stream offset 0 send the whole stream from its start, with no
            // progress listener.
            ftpClient.upload(filename, fis, 0, 0, null);
            log(0, "FtpFileTransfer::send() -> File sent.");
        } catch (final Exception e) {
            log(2, "FtpFileTransfer::send() -> Error while sending file!");
            log(2, e);
            disconnect();
            throw new DataTransferException("Can't upload file (filename = '" + filename + "' -- detail = '" + e.getMessage() + "').");
        }
    }

    /**
     * Wraps the inherited openFile so that a missing or unreadable local file also ends a
     * connection opened just for this call before the exception propagates unchanged.
     */
    protected void openFile(final String path, final String filename) throws FileNotFoundException, InsufficientPermissionException {
        try {
            log(0, "FtpFileTransfer::openFile() -> Opening local file (path = '" + path + "' -- filename = '" + filename + "')...");
            super.openFile(path, filename);
            log(0, "FtpFileTransfer::openFile() -> File opened.");
        } catch (final FileNotFoundException e) {
            log(2, "FtpFileTransfer::openFile() -> File not found!");
            disconnect();
            throw e;
        } catch (final InsufficientPermissionException e) {
            log(2, "FtpFileTransfer::openFile() -> Insufficient permission!");
            disconnect();
            throw e;
        }
    }

    /**
	 * Construtor.
	 * 
	 * @throws UnsupportedProtocolException
	 *             protocolo n&atilde;o suportado.
	 */
    public FtpFileTransfer() throws UnsupportedProtocolException {
        // The constructor only logs. The client comes from the field initializer, and all
        // connection settings arrive through later calls.
        log(0, "FtpFileTransfer::SftpFileTransfer() -> Instantiating object...");
    }

    /**
     * Works only on an open session. The true argument asks ftp4j to send an abort command to the
     * server. A failing abort is logged and not rethrown. The download methods react to the
     * resulting FTPAbortedException by deleting the partial local file.
     */
    public void abortTransfer() throws ConnectionException {
        if ((ftpClient != null) && (ftpClient.isConnected() == true)) {
            try {
                log(0, "FtpFileTransfer::abortTransfer() -> Aborting file transfer...");
                ftpClient.abortCurrentDataTransfer(true);
                log(0, "FtpFileTransfer::abortTransfer() -> File transfer aborted.");
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::abortTransfer() -> Error while aborting file transfer!");
            }
        } else {
            log(1, "FtpFileTransfer::abortTransfer() -> There's no active connection!");
            throw new ConnectionException("It's impossible to abort file transfer (no active connection)!");
        }
    }

    /**
     * Changes the remote working directory. A URL is reduced to its folder part. Incremental mode
     * skips levels it cannot enter; otherwise a failure throws DirectoryChangeException.
     */
    public void chdir(final String remotePath) throws ConnectionException, CredentialException, DirectoryChangeException {
        String path = remotePath;
        // opened records whether this call had to connect. When other methods call chdir inside
        // their own session, connected is already true, so this call leaves the connection alone.
        final boolean opened = !connected;
        connect(path, false);
        if (isUrl(path)) {
            path = folder;
        }
        if ((options & CHDIR_INCREMENTAL) > 0) {
            chdirIncremental(path);
            // Incremental mode never throws for a missing level, so it returns right after the
            // optional disconnect.
            if (opened) disconnect();
            return;
        }
        try {
            log(0, "FtpFileTransfer::chdir() -> Changing to directory '" + path + "'...");
            ftpClient.changeDirectory(path);
            log(0, "FtpFileTransfer::chdir() -> Directory changed.");
        } catch (final Exception e) {
            log(2, "FtpFileTransfer::chdir() -> Unable to change remote directory!");
            log(2, e);
            throw new DirectoryChangeException("Can't change to directory (remote dir = '" + path + "' -- detail = '" + e.getMessage() + "').");
        } finally {
            // The finally block also closes a connection this call opened when the change fails,
            // before the exception leaves the method.
            if (opened) disconnect();
        }
    }

    public void closeConnection() {
        // The flag is set first, so from now on every operation that opens its own connection also
        // closes it.
        connectedByDemand = true;
        try {
            if ((ftpClient != null) && (ftpClient.isConnected() == true)) {
                // The true argument makes ftp4j send QUIT before closing, instead of just dropping
                // the socket.
                ftpClient.disconnect(true);
                log(0, "FtpFileTransfer::closeConnection() -> Ftp connection closed!");
            }
        } catch (final Exception e) {
            log(2, "FtpFileTransfer::closeConnection() -> Error while closing connection!");
            log(2, e);
        }
        try {
            // Also closes the local stream from the last openFile, so a file opened for upload
            // does not stay open after the session ends.
            if (fis != null) {
                fis.close();
            }
        } catch (final IOException e) {
            log(2, "FtpFileTransfer::closeConnection() -> Error while closing 'FileInputStream'!");
            log(2, e);
        }
        // Cleared even when closing failed, so the next operation reconnects.
        connected = false;
    }

    /**
     * Removes one remote file. A URL is split into its folder, which is entered, and its file
     * name, which is deleted. Any failure during the delete gives false instead of an exception.
     * The connection is dropped in the finally block in close-after-each-call mode.
     */
    public boolean deleteFile(final String remotePath) throws ConnectionException, CredentialException, DirectoryChangeException {
        String path = remotePath;
        connect(path, true);
        if (isUrl(path)) {
            chdir(folder);
            path = fileName;
        }
        try {
            log(0, "FtpFileTransfer::deleteFile() -> Deleting remote file (URL/file = '" + path + "'...");
            ftpClient.deleteFile(path);
            log(0, "FtpFileTransfer::deleteFile() -> File deleted.");
            return true;
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::deleteFile() -> Error while deleting file!");
            log(1, e);
            return false;
        } finally {
            disconnect();
        }
    }

    /**
     * Downloads one remote file into localPath under its bare name in binary mode. It resumes a
     * partial local copy whose modification time matches the remote one. It retries the listing in
     * passive mode after a 501, and finally restores the starting remote directory.
     */
    public void download(final String remotePath, final String localPath) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, FileNotFoundException {
        String previousDir = null;
        String rmtPath = remotePath;
        File localFile = null;
        long rmtDate = -1;
        long rmtSize = 0;
        connect(rmtPath, true);
        try {
            // Saved so the directory change below can be undone after the transfer. If it cannot
            // be read, "." is used, which leaves the client where it is.
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::download() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::download() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(rmtPath)) {
            chdir(folder);
            rmtPath = fileName;
        } else if ((rmtPath.indexOf('/') != rmtPath.lastIndexOf('/')) || (rmtPath.indexOf('/') > 0)) {
            chdir(rmtPath.substring(0, rmtPath.lastIndexOf('/')));
            rmtPath = rmtPath.substring(rmtPath.lastIndexOf('/') + 1);
        } else if (rmtPath.indexOf('/') == 0) {
            chdir("/");
            rmtPath = rmtPath.substring(1);
        }
        ftpClient.setType(FTPClient.TYPE_BINARY);
        FTPFile[] listing = null;
        // The loop only repeats through the passive-mode retry. Every other path either throws or
        // ends with the break at the bottom.
        while (true) {
            try {
                log(0, "FtpFileTransfer::download() -> Listing file '" + rmtPath + "'...");
                listing = ftpClient.list(rmtPath);
                log(0, "FtpFileTransfer::download() -> File listing received.");
            } catch (FTPException e) {
                log(2, "FtpFileTransfer::download() -> Error while listing remote file!");
                log(2, e);
                // The connection is kept only when a retry is about to happen, which means a 501
                // reply while still in active mode. Every other error drops it (in
                // close-after-each-call mode) before throwing.
                if ((e.getCode() != 501) || ftpClient.isPassive()) disconnect();
                if (e.getCode() == 501) {
                    if (!ftpClient.isPassive()) {
                        log(0, "FtpFileTransfer::download() -> Trying automatic switching to PASSIVE mode...");
                        ftpClient.setPassive(true);
                        continue;
                    } else {
                        log(2, "FtpFileTransfer::download() -> Already in PASSIVE mode, nothing to do!");
                        throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                    }
                } else if (e.getCode() == 550) {
                    log(2, "FtpFileTransfer::download() -> File not found!");
                    throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                } else {
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::download() -> Unexpected error download file!");
                log(2, e);
                disconnect();
                throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
            }
            // Starts as the current time, so a failed modification-date query leaves "now" as the
            // remote date. A later resume check then almost never matches.
            Date tmpDate = new Date();
            try {
                log(0, "FtpFileTransfer::download() -> Retrieving remote file date!");
                tmpDate = ftpClient.modifiedDate(rmtPath);
                log(0, "FtpFileTransfer::download() -> Date from remote file retrieved.");
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::download() -> Error while retrieving remote file date!");
                log(2, e);
            }
            rmtDate = tmpDate.getTime();
            final Calendar cal = Calendar.getInstance();
            int offset = 0;
            cal.setTime(tmpDate);
            // offset is the local default zone's UTC offset plus DST in minutes at that instant.
            // Both branches subtract it, so UTC-3 (offset -180) adds 10,800,000 ms, UTC+1 (offset
            // 60) subtracts 3,600,000 ms, and offset 0 leaves the time unchanged.
            offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
            if (offset > 0) {
                rmtDate = rmtDate - offset * 60000;
            } else if (offset < 0) {
                rmtDate = rmtDate - offset * 60000;
            }
            // The size is taken only when the listing has exactly one entry. Otherwise rmtSize
            // stays 0, the length < rmtSize test below can never hold, and the file is fetched in
            // full.
            if (listing.length == 1) {
                rmtSize = listing[0].getSize();
            }
            localFile = new File(localPath, rmtPath);
            try {
                // Resume rule: the local file exists, its timestamp equals the adjusted remote
                // one, and it is shorter than the remote file. For example, a 400,000-byte local
                // copy of a 1,000,000-byte file restarts at offset 400,000.
                if (localFile.exists() && (localFile.lastModified() == rmtDate) && (localFile.length() < rmtSize)) {
                    log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "' from position " + localFile.length() + "...");
                    ftpClient.download(rmtPath, localFile, localFile.length());
                } else {
                    log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "'...");
                    ftpClient.download(rmtPath, localFile);
                }
                log(0, "FtpFileTransfer::get() -> File retrieved.");
            } catch (final FTPException e) {
                log(2, "FtpFileTransfer::get() -> Error while retrieving file!");
                disconnect();
                if (e.getCode() == 550) {
                    log(2, "FtpFileTransfer::get() -> File not found!");
                    log(2, e);
                    throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                } else {
                    if (rmtDate != -1) {
                        localFile.setLastModified(rmtDate);
                    }
                    log(2, e);
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
            } catch (final Exception e) {
                // An abort is not an FTPException, so it arrives here. The partial file is deleted
                // and the method carries on to restore the directory and return normally, without
                // throwing.
                if (e instanceof FTPAbortedException) {
                    log(2, "FtpFileTransfer::get() -> Transmission aborted!");
                    localFile.delete();
                } else {
                    if (rmtDate != -1) {
                        localFile.setLastModified(rmtDate);
                    }
                    log(2, "FtpFileTransfer::get() -> Unexpected error download file!");
                    log(2, e);
                    disconnect();
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
            }
            // Stamping the local copy with the adjusted remote time is what makes an unchanged
            // file recognisable on the next call.
            if (rmtDate != -1) {
                localFile.setLastModified(rmtDate);
            }
            // Returns to the starting directory before disconnect, so a kept-open session is left
            // where the caller had it.
            chdir(previousDir);
            disconnect();
            break;
        }
    }

    /**
     * Same flow as the download without a monitor, except that each transfer reports progress
     * through an FtpFileTransferListener built around the given monitor.
     */
    public void download(final String remotePath, final String localPath, final InterfaceMonitorDownload monitor) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, FileNotFoundException {
        String previousDir = null;
        String rmtPath = remotePath;
        File localFile = null;
        long rmtDate = -1;
        long rmtSize = 0;
        connect(rmtPath, true);
        try {
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::download() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::download() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(rmtPath)) {
            chdir(folder);
            rmtPath = fileName;
        } else if ((rmtPath.indexOf('/') != rmtPath.lastIndexOf('/')) || (rmtPath.indexOf('/') > 0)) {
            chdir(rmtPath.substring(0, rmtPath.lastIndexOf('/')));
            rmtPath = rmtPath.substring(rmtPath.lastIndexOf('/') + 1);
        } else if (rmtPath.indexOf('/') == 0) {
            chdir("/");
            rmtPath = rmtPath.substring(1);
        }
        ftpClient.setType(FTPClient.TYPE_BINARY);
        FTPFile[] listing = null;
        while (true) {
            try {
                log(0, "FtpFileTransfer::download() -> Listing file '" + rmtPath + "'...");
                listing = ftpClient.list(rmtPath);
                log(0, "FtpFileTransfer::download() -> File listing received.");
            } catch (FTPException e) {
                log(2, "FtpFileTransfer::download() -> Error while listing remote file!");
                log(2, e);
                // The connection is dropped unless a 501 in active mode is about to be retried in
                // passive mode.
                if ((e.getCode() != 501) || ftpClient.isPassive()) disconnect();
                if (e.getCode() == 501) {
                    if (!ftpClient.isPassive()) {
                        log(0, "FtpFileTransfer::download() -> Trying automatic switching to PASSIVE mode...");
                        ftpClient.setPassive(true);
                        continue;
                    } else {
                        log(2, "FtpFileTransfer::download() -> Already in PASSIVE mode, nothing to do!");
                        throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                    }
                } else if (e.getCode() == 550) {
                    log(2, "FtpFileTransfer::download() -> File not found!");
                    throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                } else {
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::download() -> Unexpected error download file!");
                log(2, e);
                disconnect();
                throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
            }
            Date tmpDate = new Date();
            try {
                log(0, "FtpFileTransfer::download() -> Retrieving remote file date!");
                tmpDate = ftpClient.modifiedDate(rmtPath);
                log(0, "FtpFileTransfer::download() -> Date from remote file retrieved.");
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::download() -> Error while retrieving remote file date!");
                log(2, e);
            }
            rmtDate = tmpDate.getTime();
            final Calendar cal = Calendar.getInstance();
            int offset = 0;
            cal.setTime(tmpDate);
            // Both branches subtract the local zone-plus-DST offset in minutes converted to
            // milliseconds. At UTC-3 the offset is -180 and 10,800,000 ms are added.
            offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
            if (offset > 0) {
                rmtDate = rmtDate - offset * 60000;
            } else if (offset < 0) {
                rmtDate = rmtDate - offset * 60000;
            }
            // Without exactly one listing entry the size stays 0, so the listener gets 0 as the
            // total and no resume is attempted.
            if (listing.length == 1) {
                rmtSize = listing[0].getSize();
            }
            localFile = new File(localPath, rmtPath);
            try {
                if (localFile.exists() && (localFile.lastModified() == rmtDate) && (localFile.length() < rmtSize)) {
                    // When resuming, the listener gets the remote total size and the local length
                    // as the offset the transfer starts from. A full download starts from 0.
                    final FtpFileTransferListener listener = new FtpFileTransferListener(this, monitor, rmtPath, rmtSize, localFile.length());
                    log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "' from position " + localFile.length() + "...");
                    ftpClient.download(rmtPath, localFile, localFile.length(), listener);
                } else {
                    final FtpFileTransferListener listener = new FtpFileTransferListener(this, monitor, rmtPath, rmtSize, 0);
                    log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "'...");
                    ftpClient.download(rmtPath, localFile, listener);
                }
                log(0, "FtpFileTransfer::get() -> File retrieved.");
            } catch (final FTPException e) {
                log(2, "FtpFileTransfer::get() -> Error while retrieving file!");
                disconnect();
                if (e.getCode() == 550) {
                    log(2, "FtpFileTransfer::get() -> File not found!");
                    log(2, e);
                    throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                } else {
                    if (rmtDate != -1) {
                        localFile.setLastModified(rmtDate);
                    }
                    log(2, e);
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
            } catch (final Exception e) {
                // An abort deletes the partial file, and the method then returns normally after
                // restoring the directory.
                if (e instanceof FTPAbortedException) {
                    log(2, "FtpFileTransfer::get() -> Transmission aborted!");
                    localFile.delete();
                } else {
                    if (rmtDate != -1) {
                        localFile.setLastModified(rmtDate);
                    }
                    log(2, "FtpFileTransfer::get() -> Unexpected error download file!");
                    log(2, e);
                    disconnect();
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
            }
            if (rmtDate != -1) {
                localFile.setLastModified(rmtDate);
            }
            // Restores the starting directory, then disconnects in close-after-each-call mode.
            chdir(previousDir);
            disconnect();
            break;
        }
    }

    /**
     * Downloads several files named relative to one remote base into localPath. Each file gets its
     * own directory change, passive-mode retry, resume check and timestamp, as in the single-file
     * download. The starting remote directory is restored once at the end.
     */
    public void download(final String remotePath, final String[] files, final String localPath) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, FileNotFoundException {
        String previousDir = null;
        String rmtPath = remotePath;
        File localFile = null;
        String fld = null;
        long rmtDate = -1;
        long rmtSize = 0;
        // The base is treated as a directory (urlToFile false), so for a URL the whole path after
        // the host becomes the folder.
        connect(remotePath, false);
        try {
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::download() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::download() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(remotePath)) {
            fld = folder;
        } else {
            fld = remotePath;
        }
        // An empty names array runs no iterations, and the method just restores the directory and
        // disconnects.
        for (int i = 0; i < files.length; i++) {
            String filePath = null;
            int posLastSlash = 0;
            filePath = files[i].trim();
            // A blank name stops the whole batch with an exception. Files already fetched stay on
            // disk.
            if ((filePath == null) || (filePath.length() == 0)) throw new DataTransferException("Can't download file (the filename wasn't specified -- URL/filename = '" + rmtPath + "').");
            // Relative names hang off the base: with base "/data", the name "in/a.txt" becomes
            // "/data/in/a.txt". A name starting with "/" is used as given.
            if (!(filePath.startsWith("/"))) {
                filePath = fld + "/" + filePath;
            }
            // Splits at the last slash: "/data/in/a.txt" gives directory "/data/in" and name
            // "a.txt", and "/b.txt" gives directory "/" and name "b.txt".
            posLastSlash = filePath.lastIndexOf('/');
            rmtPath = filePath.substring(posLastSlash + 1);
            if (posLastSlash > 0) {
                filePath = filePath.substring(0, posLastSlash);
            } else {
                filePath = "/";
            }
            // Each file first goes back to the starting directory, so a relative base resolves
            // from the same place on every iteration and not from the previous file's directory.
            chdir(previousDir);
            chdir(filePath);
            ftpClient.setType(FTPClient.TYPE_BINARY);
            FTPFile[] listing = null;
            while (true) {
                try {
                    log(0, "FtpFileTransfer::download() -> Listing file '" + rmtPath + "'...");
                    listing = ftpClient.list(rmtPath);
                    log(0, "FtpFileTransfer::download() -> File listing received.");
                } catch (FTPException e) {
                    log(2, "FtpFileTransfer::download() -> Error while listing remote file!");
                    log(2, e);
                    // The connection is kept only for the passive-mode retry of a 501. Every other
                    // error drops it before throwing and ends the whole batch.
                    if ((e.getCode() != 501) || ftpClient.isPassive()) disconnect();
                    if (e.getCode() == 501) {
                        if (!ftpClient.isPassive()) {
                            log(0, "FtpFileTransfer::download() -> Trying automatic switching to PASSIVE mode...");
                            ftpClient.setPassive(true);
                            continue;
                        } else {
                            log(2, "FtpFileTransfer::download() -> Already in PASSIVE mode, nothing to do!");
                            throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                        }
                    } else if (e.getCode() == 550) {
                        log(2, "FtpFileTransfer::download() -> File not found!");
                        throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                    } else {
                        throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                    }
                } catch (final Exception e) {
                    log(2, "FtpFileTransfer::download() -> Unexpected error download file!");
                    log(2, e);
                    disconnect();
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
                Date tmpDate = new Date();
                try {
                    log(0, "FtpFileTransfer::download() -> Retrieving remote file date!");
                    tmpDate = ftpClient.modifiedDate(rmtPath);
                    log(0, "FtpFileTransfer::download() -> Date from remote file retrieved.");
                } catch (final Exception e) {
                    log(2, "FtpFileTransfer::download() -> Error while retrieving remote file date!");
                    log(2, e);
                }
                rmtDate = tmpDate.getTime();
                final Calendar cal = Calendar.getInstance();
                int offset = 0;
                cal.setTime(tmpDate);
                // The local zone-plus-DST offset in minutes is subtracted in both branches, e.g.
                // offset 60 removes 3,600,000 ms from the remote time.
                offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
                if (offset > 0) {
                    rmtDate = rmtDate - offset * 60000;
                } else if (offset < 0) {
                    rmtDate = rmtDate - offset * 60000;
                }
                // rmtSize is declared outside the loop and is only set on a one-entry listing, so
                // otherwise it keeps the value from the previous file.
                if (listing.length == 1) {
                    rmtSize = listing[0].getSize();
                }
                localFile = new File(localPath, rmtPath);
                try {
                    // Resumes from the local length when the timestamps match and the local copy
                    // is shorter. Otherwise it downloads from the start.
                    if (localFile.exists() && (localFile.lastModified() == rmtDate) && (localFile.length() < rmtSize)) {
                        log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "' from position " + localFile.length() + "...");
                        ftpClient.download(rmtPath, localFile, localFile.length());
                    } else {
                        log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "'...");
                        ftpClient.download(rmtPath, localFile);
                    }
                    log(0, "FtpFileTransfer::get() -> File retrieved.");
                } catch (final FTPException e) {
                    log(2, "FtpFileTransfer::get() -> Error while retrieving file!");
                    disconnect();
                    if (e.getCode() == 550) {
                        log(2, "FtpFileTransfer::get() -> File not found!");
                        log(2, e);
                        throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                    } else {
                        if (rmtDate != -1) {
                            localFile.setLastModified(rmtDate);
                        }
                        log(2, e);
                        throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                    }
                } catch (final Exception e) {
                    // An aborted file is deleted. The inner loop then ends normally and the batch
                    // moves on to the next name without throwing.
                    if (e instanceof FTPAbortedException) {
                        log(2, "FtpFileTransfer::get() -> Transmission aborted!");
                        localFile.delete();
                    } else {
                        e.printStackTrace();
                        if (rmtDate != -1) {
                            localFile.setLastModified(rmtDate);
                        }
                        log(2, "FtpFileTransfer::get() -> Unexpected error download file!");
                        log(2, e);
                        disconnect();
                        throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                    }
                }
                // Stamps the file with the adjusted remote time so the next run can recognise or
                // resume it.
                if (rmtDate != -1) {
                    localFile.setLastModified(rmtDate);
                }
                break;
            }
        }
        // One restore and one disconnect for the whole batch, after the last file.
        chdir(previousDir);
        disconnect();
    }

    /**
     * Same as the multi-file download without a monitor, except that each file reports progress
     * through its own FtpFileTransferListener.
     */
    public void download(final String remotePath, final String[] files, final String localPath, final InterfaceMonitorDownload monitor) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, FileNotFoundException {
        String previousDir = null;
        String rmtPath = remotePath;
        File localFile = null;
        String fld = null;
        long rmtDate = -1;
        long rmtSize = 0;
        connect(remotePath, false);
        try {
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::download() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::download() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(remotePath)) {
            fld = folder;
            // For a URL, rmtPath starts as its file part. That value is only seen in the
            // blank-name error message, before the first name replaces it.
            rmtPath = fileName;
        } else {
            fld = remotePath;
        }
        for (int i = 0; i < files.length; i++) {
            String filePath = null;
            int posLastSlash = 0;
            filePath = files[i].trim();
            if ((filePath == null) || (filePath.length() == 0)) throw new DataTransferException("Can't download file (the filename wasn't specified -- URL/filename = '" + rmtPath + "').");
            // Relative names get the base folder in front, and absolute names are used as given.
            if (!(filePath.startsWith("/"))) {
                filePath = fld + "/" + filePath;
            }
            posLastSlash = filePath.lastIndexOf('/');
            rmtPath = filePath.substring(posLastSlash + 1);
            if (posLastSlash > 0) {
                filePath = filePath.substring(0, posLastSlash);
            } else {
                filePath = "/";
            }
            // Each file starts from the saved directory, so a relative base resolves the same way
            // on every iteration.
            chdir(previousDir);
            chdir(filePath);
            ftpClient.setType(FTPClient.TYPE_BINARY);
            FTPFile[] listing = null;
            while (true) {
                try {
                    log(0, "FtpFileTransfer::download() -> Listing file '" + rmtPath + "'...");
                    listing = ftpClient.list(rmtPath);
                    log(0, "FtpFileTransfer::download() -> File listing received.");
                } catch (FTPException e) {
                    log(2, "FtpFileTransfer::download() -> Error while listing remote file!");
                    log(2, e);
                    // Except for a 501 that is about to be retried in passive mode, every listing
                    // error drops the connection and aborts the batch.
                    if ((e.getCode() != 501) || ftpClient.isPassive()) disconnect();
                    if (e.getCode() == 501) {
                        if (!ftpClient.isPassive()) {
                            log(0, "FtpFileTransfer::download() -> Trying automatic switching to PASSIVE mode...");
                            ftpClient.setPassive(true);
                            continue;
                        } else {
                            log(2, "FtpFileTransfer::download() -> Already in PASSIVE mode, nothing to do!");
                            throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                        }
                    } else if (e.getCode() == 550) {
                        log(2, "FtpFileTransfer::download() -> File not found!");
                        throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                    } else {
                        throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                    }
                } catch (final Exception e) {
                    log(2, "FtpFileTransfer::download() -> Unexpected error download file!");
                    log(2, e);
                    disconnect();
                    throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                }
                Date tmpDate = new Date();
                try {
                    log(0, "FtpFileTransfer::download() -> Retrieving remote file date!");
                    tmpDate = ftpClient.modifiedDate(rmtPath);
                    log(0, "FtpFileTransfer::download() -> Date from remote file retrieved.");
                } catch (final Exception e) {
                    log(2, "FtpFileTransfer::download() -> Error while retrieving remote file date!");
                    log(2, e);
                }
                rmtDate = tmpDate.getTime();
                final Calendar cal = Calendar.getInstance();
                int offset = 0;
                cal.setTime(tmpDate);
                // The local zone-plus-DST offset in minutes is subtracted in both branches. At
                // UTC-3 the result is 10,800,000 ms later than the reported time.
                offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
                if (offset > 0) {
                    rmtDate = rmtDate - offset * 60000;
                } else if (offset < 0) {
                    rmtDate = rmtDate - offset * 60000;
                }
                if (listing.length == 1) {
                    rmtSize = listing[0].getSize();
                }
                localFile = new File(localPath, rmtPath);
                try {
                    if (localFile.exists() && (localFile.lastModified() == rmtDate) && (localFile.length() < rmtSize)) {
                        // When resuming, the listener is given the remote size and the local
                        // length as the offset the transfer starts from. For a full download the
                        // offset is 0.
                        final FtpFileTransferListener listener = new FtpFileTransferListener(this, monitor, rmtPath, rmtSize, localFile.length());
                        log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "' from position " + localFile.length() + "...");
                        ftpClient.download(rmtPath, localFile, localFile.length(), listener);
                    } else {
                        final FtpFileTransferListener listener = new FtpFileTransferListener(this, monitor, rmtPath, rmtSize, 0);
                        log(0, "FtpFileTransfer::get() -> Trying to get remote file '" + rmtPath + "'...");
                        ftpClient.download(rmtPath, localFile, listener);
                    }
                    log(0, "FtpFileTransfer::get() -> File retrieved.");
                } catch (final FTPException e) {
                    log(2, "FtpFileTransfer::get() -> Error while retrieving file!");
                    disconnect();
                    if (e.getCode() == 550) {
                        log(2, "FtpFileTransfer::get() -> File not found!");
                        log(2, e);
                        throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
                    } else {
                        if (rmtDate != -1) {
                            localFile.setLastModified(rmtDate);
                        }
                        log(2, e);
                        throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                    }
                } catch (final Exception e) {
                    // An abort deletes that file and the loop continues with the next name.
                    if (e instanceof FTPAbortedException) {
                        log(2, "FtpFileTransfer::get() -> Transmission aborted!");
                        localFile.delete();
                    } else {
                        e.printStackTrace();
                        if (rmtDate != -1) {
                            localFile.setLastModified(rmtDate);
                        }
                        log(2, "FtpFileTransfer::get() -> Unexpected error download file!");
                        log(2, e);
                        disconnect();
                        throw new DataTransferException("Unexpected error downloading file (URL/filename = '" + rmtPath + "' -- detail = '" + e.getMessage() + "').");
                    }
                }
                if (rmtDate != -1) {
                    localFile.setLastModified(rmtDate);
                }
                break;
            }
        }
        // One restore and one disconnect after all files.
        chdir(previousDir);
        disconnect();
    }

    /**
     * Returns the size from a listing of the single remote file. A listing with zero or several
     * entries ends in FileNotFoundException. A 501 in active mode is retried once in passive mode.
     */
    public long getSize(final String remotePath) throws ConnectionException, CredentialException, DirectoryChangeException, FileListingException, FileNotFoundException {
        FTPFile[] listing = null;
        String path = remotePath;
        String previousDir = null;
        connect(path, true);
        try {
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::getSize() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(2, "FtpFileTransfer::getSize() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(path)) {
            chdir(folder);
            path = fileName;
        }
        // retry marks the one pass whose finally block must not restore the directory or
        // disconnect, so the retried listing still has its session and directory.
        while (true) {
            boolean retry = false;
            try {
                log(0, "FtpFileTransfer::getSize() -> Listing file '" + path + "'...");
                listing = ftpClient.list(path);
                log(0, "FtpFileTransfer::getSize() -> File listing received.");
            } catch (FTPException e) {
                log(2, "FtpFileTransfer::getSize() -> Couldn't retrieve file listing!");
                log(2, e);
                if (e.getCode() == 501) {
                    if (!ftpClient.isPassive()) {
                        log(0, "FtpFileTransfer::getSize() -> Trying automatic switching to PASSIVE mode...");
                        ftpClient.setPassive(true);
                        retry = true;
                        // continue still runs the finally block, where retry is true. The
                        // directory and connection are therefore kept, and a new pass with retry
                        // false begins.
                        continue;
                    } else {
                        log(2, "FtpFileTransfer::getSize() -> Already in PASSIVE mode, nothing to do!");
                        throw new FileNotFoundException("Can't get file size (detail = '" + e.getMessage() + "').");
                    }
                } else if (e.getCode() == 550) {
                    log(2, "FtpFileTransfer::getSize() -> File not found!");
                    throw new FileNotFoundException("Can't get file size (detail = '" + e.getMessage() + "').");
                } else {
                    throw new FileListingException("Unexpected error listing file (URL/filename = '" + path + "' -- detail = '" + e.getMessage() + "').");
                }
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::getSize() -> Unexpected error while listing file!");
                log(2, e);
                throw new FileListingException("Unexpected error listing file (URL/filename = '" + path + "' -- detail = '" + e.getMessage() + "').");
            } finally {
                if (!retry) {
                    chdir(previousDir);
                    disconnect();
                }
            }
            break;
        }
        // Exactly one entry is taken as the file itself. Otherwise one of two
        // FileNotFoundExceptions is thrown, and they differ only in their message.
        if (listing.length == 1) return listing[0].getSize();
        if (isUrl(path)) {
            log(2, "FtpFileTransfer::getSize() -> Couldn't retrieve file size!");
            throw new FileNotFoundException("Impossible to retrieve file size (folder = '" + folder + "' -- file = '" + path + "').");
        }
        log(2, "FtpFileTransfer::getSize() -> Couldn't retrieve file size!");
        throw new FileNotFoundException("Impossible to retrieve file size (file = '" + path + "').");
    }

    /**
     * Same listing, retry and cleanup scheme as getSize. It returns the modification date of the
     * single listed entry as a Calendar in the default time zone. Unlike the download methods, it
     * applies no zone-offset shift.
     */
    public Calendar getTimestamp(final String remotePath) throws ConnectionException, CredentialException, DirectoryChangeException, FileListingException, FileNotFoundException {
        FTPFile[] listing = null;
        String path = remotePath;
        String previousDir = null;
        Calendar cal = null;
        // Opened as a file URL, so folder and fileName are both set for the chdir below.
        connect(path, true);
        try {
            previousDir = ftpClient.currentDirectory();
        } catch (final Exception e) {
            previousDir = ".";
        }
        if (isUrl(path)) {
            chdir(folder);
            path = fileName;
        }
        while (true) {
            // Set only when a 501 in active mode is about to be retried, so the finally block
            // keeps the directory and connection for the next pass.
            boolean retry = false;
            try {
                log(0, "FtpFileTransfer::getTimestamp() -> Listing file '" + path + "'...");
                listing = ftpClient.list(path);
                log(0, "FtpFileTransfer::getTimestamp() -> File listing received.");
            } catch (FTPException e) {
                log(2, "FtpFileTransfer::getTimestamp() -> Couldn't retrieve file listing!");
                log(2, e);
                if (e.getCode() == 501) {
                    if (!ftpClient.isPassive()) {
                        log(0, "FtpFileTransfer::getTimestamp() -> Trying automatic switching to PASSIVE mode...");
                        ftpClient.setPassive(true);
                        retry = true;
                        continue;
                    } else {
                        log(2, "FtpFileTransfer::getTimestamp() -> Already in PASSIVE mode, nothing to do!");
                        throw new FileNotFoundException("Can't get timestamp (detail = '" + e.getMessage() + "').");
                    }
                } else if (e.getCode() == 550) {
                    log(2, "FtpFileTransfer::getTimestamp() -> File not found!");
                    throw new FileNotFoundException("Can't get timestamp (detail = '" + e.getMessage() + "').");
                } else {
                    throw new FileListingException("Unexpected error listing file (URL/filename = '" + path + "' -- detail = '" + e.getMessage() + "').");
                }
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::getTimestamp() -> Unexpected error while listing file!");
                log(2, e);
                throw new FileListingException("Unexpected error listing file (URL/filename = '" + path + "' -- detail = '" + e.getMessage() + "').");
            } finally {
                if (!retry) {
                    chdir(previousDir);
                    disconnect();
                }
            }
            break;
        }
        // One entry is taken as the requested file. Zero or several entries fall through to
        // FileNotFoundException.
        if (listing.length == 1) {
            cal = Calendar.getInstance();
            cal.setTime(listing[0].getModifiedDate());
            return cal;
        }
        if (isUrl(path)) {
            log(2, "FtpFileTransfer::getTimestamp() -> Couldn't retrieve file timestamp!");
            throw new FileNotFoundException("Impossible to retrieve file date (folder = '" + folder + "' -- file = '" + path + "').");
        }
        log(2, "FtpFileTransfer::getTimestamp() -> Couldn't retrieve file timestamp!");
        throw new FileNotFoundException("Impossible to retrieve file date (file = '" + path + "').");
    }

    /**
     * Lists a remote directory, or the folder part of a URL, and converts each ftp4j entry into an
     * FTFile with its type, name, size and modification time. A 550 reply counts as an empty
     * directory.
     */
    public FTFile[] list(final String remotePath) throws ConnectionException, CredentialException, FileListingException {
        connect(remotePath, false);
        FTFile[] result = null;
        FTPFile[] listing = null;
        while (true) {
            try {
                if (isUrl(remotePath)) {
                    log(0, "FtpFileTransfer::list() -> Listing '" + folder + "'...");
                    listing = ftpClient.list(folder);
                } else {
                    log(0, "FtpFileTransfer::list() -> Listing '" + remotePath + "'...");
                    listing = ftpClient.list(remotePath);
                }
            } catch (final FTPException e) {
                // A 501 in active mode switches the client to passive, which lasts for the
                // session, and lists again. A second 501 in passive mode throws.
                if (e.getCode() == 501) {
                    if (!ftpClient.isPassive()) {
                        log(0, "FtpFileTransfer::list() -> Trying automatic switching to PASSIVE mode...");
                        ftpClient.setPassive(true);
                        continue;
                    } else {
                        log(2, "FtpFileTransfer::list() -> Already in PASSIVE mode, nothing to do!");
                        throw new FileListingException("Can't list file (detail = '" + e.getMessage() + "').");
                    }
                } else if (e.getCode() == 550) {
                    // 550 is treated as "nothing here" and returns an empty array, not an error,
                    // after closing a connection opened for this call.
                    log(1, "FtpFileTransfer::list() -> There's nothing to be listed!");
                    disconnect();
                    return new FTFile[0];
                } else {
                    log(2, "FtpFileTransfer::list() -> Unexpected error while listing file!");
                    log(2, e);
                    throw new FileListingException("Unexpected error listing file (URL/filename = '" + remotePath + "' -- detail = '" + e.getMessage() + "').");
                }
            } catch (final Exception e) {
                log(2, "FtpFileTransfer::list() -> Unexpected error while listing file!");
                log(2, e);
                throw new FileListingException("Unexpected error listing file (URL/filename = '" + remotePath + "' -- detail = '" + e.getMessage() + "').");
            }
            break;
        }
        // The result has one FTFile per listing entry, in the server's order. Each gets its own
        // Calendar set to the entry's date.
        result = new FTFile[listing.length];
        for (int i = 0; i < listing.length; i++) {
            final FTFile file = new FTFile();
            final Calendar cal = Calendar.getInstance();
            cal.setTime(listing[i].getModifiedDate());
            file.setType(listing[i].getType());
            file.setName(listing[i].getName());
            file.setSize(listing[i].getSize());
            file.setTimestamp(cal);
            result[i] = file;
        }
        disconnect();
        return result;
    }

    /**
     * Creates one remote directory after checkIfParentExists has confirmed that its parent can be
     * entered. The root, or a missing parent, throws DirectoryChangeException. A failure of the
     * create step itself returns false.
     */
    public boolean makeDir(final String remotePath) throws ConnectionException, CredentialException, DirectoryChangeException {
        String path = remotePath;
        connect(path, false);
        if (isUrl(path)) {
            path = folder;
        }
        // The parent walk returns to the directory it started from, so path is resolved from the
        // same place as the caller's.
        checkIfParentExists(path, false);
        try {
            log(0, "FtpFileTransfer::makeDir() -> Creating directory '" + path + "'...");
            ftpClient.createDirectory(path);
            log(0, "FtpFileTransfer::makeDir() -> Directory created.");
            return true;
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::makeDir() -> Directory creation failed!");
            log(1, e);
            return false;
        } finally {
            disconnect();
        }
    }

    /**
     * Creates every missing level of a path, entering each one in turn. If a level cannot be
     * created, it deletes the levels this call created, deepest first, and stops at the first
     * level that already existed. It returns whether the whole path was built.
     */
    public boolean makeDirs(final String remotePath) throws ConnectionException, CredentialException, DirectoryChangeException {
        String path = remotePath;
        String previousDir = null;
        String[] dirNames = null;
        boolean[] alreadyExists = null;
        StringTokenizer st = null;
        boolean success = true;
        int tokens = 0;
        int i = 0;
        connect(path, false);
        try {
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::makeDirs() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::makeDirs() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(path)) {
            path = folder;
        }
        // Empty tokens are skipped, so "/a//b/" yields "a" and "b".
        st = new StringTokenizer(path, "/");
        tokens = st.countTokens();
        // Both arrays have one slot per level. dirNames keeps the exact name used to enter each
        // level, so rollback can delete by that same name.
        dirNames = new String[tokens];
        alreadyExists = new boolean[tokens];
        for (i = 0; i < tokens; i++) {
            String p = "";
            // The first level always gets a leading "/", so even a relative input like "a/b" is
            // built from the root as "/a" and then "b".
            if (i == 0) {
                p = "/";
            }
            p = p + st.nextToken();
            dirNames[i] = p;
            try {
                log(0, "FtpFileTransfer::makeDirs() -> Changing to directory '" + p + "'...");
                // The client's changeDirectory is used directly rather than chdir, so a missing
                // level shows up as an exception here and does not go through chdir's incremental
                // mode or its exception.
                ftpClient.changeDirectory(p);
                log(0, "FtpFileTransfer::makeDirs() -> Directory changed.");
                alreadyExists[i] = true;
            } catch (final Exception e) {
                // A level that cannot be entered is created and then entered. If either step
                // fails, the whole operation is marked failed.
                try {
                    alreadyExists[i] = false;
                    log(0, "FtpFileTransfer::makeDirs() -> Creating remote directory '" + p + "'...");
                    ftpClient.createDirectory(p);
                    log(0, "FtpFileTransfer::makeDirs() -> Directory created.");
                    log(0, "FtpFileTransfer::makeDirs() -> Changing to remote directory '" + p + "'...");
                    ftpClient.changeDirectory(p);
                    log(0, "FtpFileTransfer::makeDirs() -> Directory changed.");
                } catch (final Exception ee) {
                    log(1, "FtpFileTransfer::makeDirs() -> Unable to create/change remote directory!");
                    log(1, ee);
                    success = false;
                    // break leaves i at the failing level, because the loop's i++ does not run.
                    break;
                }
            }
        }
        // After the loop, i points to the deepest level that was entered. On success it is tokens
        // - 1, and on failure it is the level just before the one that failed. With no tokens it
        // becomes -1 and nothing is rolled back.
        i--;
        // Rollback example: for "/a/b/c" with "/a" present, "b" created and "c" failing, i is 1.
        // The client moves up to "/a", deletes "b", then reaches i = 0, where "/a" already
        // existed, and stops.
        if (!success) {
            while (i >= 0) {
                // Level 0 is named by an absolute path, so it can be deleted without moving up
                // first. Deeper names are relative and need the move to their parent.
                if (i > 0) {
                    try {
                        log(0, "FtpFileTransfer::makeDirs() -> Changing to parent directory...");
                        ftpClient.changeDirectoryUp();
                        log(0, "FtpFileTransfer::makeDirs() -> Directory changed.");
                    } catch (final Exception e) {
                        log(2, "FtpFileTransfer::makeDirs() -> Unable to change to parent directory!");
                        log(2, e);
                        break;
                    }
                }
                // Stops at the first level that existed before this call, so directories the
                // caller already had are never deleted.
                if (alreadyExists[i]) break;
                try {
                    log(0, "FtpFileTransfer::makeDirs() -> Deleting remote directory '" + dirNames[i] + "'...");
                    ftpClient.deleteDirectory(dirNames[i]);
                    log(0, "FtpFileTransfer::makeDirs() -> Directory deleted.");
                    i--;
                } catch (final Exception e) {
                    log(2, "FtpFileTransfer::makeDirs() -> Unable to delete remote directory!");
                    log(2, e);
                    break;
                }
            }
        }
        // The saved directory is restored on both outcomes before the optional disconnect.
        chdir(previousDir);
        disconnect();
        return success;
    }

    public void openConnection(String url, final String username, final String password) throws ConnectionException, CredentialException {
        if ((url.indexOf("ftp://") == -1) && (url.indexOf("ftps://") == -1)) {
            url = "ftp://" + url;
        }
        // Clearing this flag turns every later disconnect() into a no-op, which keeps the session
        // open across calls.
        connectedByDemand = false;
        // The credentials must be stored before connect, which reads username and password when it
        // logs in.
        setLogin(username, password);
        connect(url, false);
    }

    /**
     * Deletes one remote directory after checkIfParentExists has confirmed its parent. The root,
     * or an unreachable parent, throws, while a failed delete returns false.
     */
    public boolean removeDir(final String remotePath) throws ConnectionException, CredentialException, DirectoryChangeException {
        String path = remotePath;
        connect(path, false);
        if (isUrl(path)) {
            path = folder;
        }
        checkIfParentExists(path, false);
        try {
            log(0, "FtpFileTransfer::removeDir() -> Deleting remote directory '" + path + "'...");
            ftpClient.deleteDirectory(path);
            log(0, "FtpFileTransfer::removeDir() -> Directory deleted.");
            return true;
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::removeDir() -> Unable to delete remote directory!");
            log(1, e);
            return false;
        } finally {
            disconnect();
        }
    }

    /**
     * Renames or moves a remote entry using the two paths exactly as given, with no URL parsing.
     * It needs an open session, throws ConnectionException without one, and returns false when the
     * server refuses.
     */
    public boolean rename(final String src, final String dst) throws ConnectionException {
        checkIfConnected();
        try {
            log(0, "FtpFileTransfer::rename() -> Renaming from '" + src + "' to '" + dst + "'...");
            ftpClient.rename(src, dst);
            log(0, "FtpFileTransfer::rename() -> Directory renamed.");
            return true;
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::rename() -> Unable to rename remote file!");
            log(1, e);
            return false;
        } finally {
            // In a session from openConnection this is a no-op. Otherwise it closes the connection
            // this rename used.
            disconnect();
        }
    }

    /**
     * Stores an HTTP tunnel connector built from the proxy host, port and credentials. The domain
     * argument is not passed to it. The connector is only installed by connect on the next fresh
     * connection.
     */
    public void setProxy(final String host, final int port, final String username, final String password, final String domain) {
        connector = new HTTPTunnelConnector(host, port, username, password);
    }

    public void upload(final String localPath, final String localFilename, final String remoteFilename) throws ConnectionException, CredentialException, DirectoryChangeException, InsufficientPermissionException, FileNotFoundException, DataTransferException {
        // "." as the remote path uploads into the current remote directory.
        upload(".", localPath, localFilename, remoteFilename);
    }

    /**
     * Uploads one local file under remoteFilename into remotePath, or into the folder of a URL,
     * and then returns to the directory the session started in.
     */
    public void upload(final String remotePath, final String localPath, final String localFilename, final String remoteFilename) throws ConnectionException, CredentialException, DirectoryChangeException, InsufficientPermissionException, FileNotFoundException, DataTransferException {
        String previousDir = null;
        connect(remotePath, false);
        try {
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::upload() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(1, "FtpFileTransfer::upload() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(remotePath)) {
            chdir(folder);
        } else {
            // A plain path is entered as given. A failure throws DirectoryChangeException before
            // any local file is opened.
            chdir(remotePath);
        }
        // The order matters: openFile sets the stream that send reads, so the local file must be
        // opened after the remote directory is chosen and before sending.
        openFile(localPath, localFilename);
        send(remoteFilename);
        chdir(previousDir);
        disconnect();
    }

    /**
     * Uploads several local files into one remote directory, pairing the arrays by index.
     * localFilenames and remoteFilenames must be at least as long as localPaths, which sets the
     * count.
     */
    public void upload(final String remotePath, final String[] localPaths, final String[] localFilenames, final String[] remoteFilenames) throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException, InsufficientPermissionException, DataTransferException {
        String previousDir = null;
        connect(remotePath, false);
        try {
            previousDir = ftpClient.currentDirectory();
            log(0, "FtpFileTransfer::upload() -> Current dir = '" + previousDir + "'.");
        } catch (final Exception e) {
            log(0, "FtpFileTransfer::upload() -> Couldn't get current directory!");
            previousDir = ".";
        }
        if (isUrl(remotePath)) {
            chdir(folder);
        } else {
            chdir(remotePath);
        }
        // Each pass opens the next local file and sends it under the matching remote name. The
        // first failure ends the batch, and files already sent stay on the server.
        for (int i = 0; i < localPaths.length; i++) {
            openFile(localPaths[i], localFilenames[i]);
            send(remoteFilenames[i]);
        }
        // Restores the saved directory once after the last file, then disconnects in
        // close-after-each-call mode.
        chdir(previousDir);
        disconnect();
    }
}

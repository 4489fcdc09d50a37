package com.fensaro.services.communication.filetransfer;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;
import com.fensaro.services.communication.filetransfer.exceptions.CredentialException;
import com.fensaro.services.communication.filetransfer.exceptions.DataTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.DirectoryChangeException;
import com.fensaro.services.communication.filetransfer.exceptions.FileListingException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;
import com.fensaro.services.communication.filetransfer.exceptions.InsufficientPermissionException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.listparsers.UnixListParser;

import java.io.IOException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Title: SftpFileTransfer</p>
 * <p>Description: réalisation des transferts de fichiers avec le protocole SFTP ;
 * la classe utilise <code>jsch</code></p>
 */
class SftpFileTransfer extends FileTransfer {

    /**
     * Connexion
     */
    private Channel channel = null;

    /**
     * Canal Sftp
     */
    private ChannelSftp channelSftp = null;

    /**
     * JSch
     */
    private JSch jsch = new JSch();

    /**
     * Session SSH
     */
    private Session session = null;

    /**
     * Proxy HTTP, donné à chaque session
     */
    private ProxyHTTP proxy = null;


    // ----------------------------------------------------- MÉTHODES PRIVÉES --

    /**
     * Change le répertoire (incrémentale)
     * <p>
     * change de répertoire élément par élément ; les échecs sont journalisés et ignorés</p>
     * 
     * @param dir répertoire de destination
     */
    private void chdirIncremental(String dir) {

        String prefix = "/";
        StringTokenizer st = null;
        String remoteDir = null;


        log(0, "SftpFileTransfer::chdirIncremental() -> Changing remote directory to '" + dir + "'...");

        if (dir == null) {
            return;
        } else {

            // Backslashes are turned into slashes first, so Windows-style paths split on the same
            // separator.
            if (dir.indexOf("\\") != -1) {
                dir = dir.replaceAll("\\\\", "/");
            }

            // Only one trailing slash is removed. A path of just "/" becomes empty and no cd is
            // made.
            if (dir.endsWith("/")) {
                dir = dir.substring(0, dir.length() - 1);
            }

        }

        // on fait le changement de répertoire un élément du chemin à la fois
        if (dir.length() > 0) {

            // Only the first element keeps the leading slash. Later elements are entered relative
            // to the previous one. "/a/b" becomes cd "/a" then cd "b", and "a/b" becomes cd "a"
            // then cd "b".
            prefix = dir.startsWith("/") ? "/" : "";
            st = new StringTokenizer(dir, "/");

            while (st.hasMoreTokens()) {

                remoteDir = null;

                try {

                    remoteDir = prefix + st.nextToken();

                    log(0, "SftpFileTransfer::chdirIncremental() -> Changing to '" + remoteDir + "'...");

                    channelSftp.cd(remoteDir);

                    log(0, "SftpFileTransfer::chdirIncremental() -> Directory was changed OK.");

                    // The prefix is cleared only after a successful cd. If the first element of an
                    // absolute path fails, the next element is also tried from the root. Example:
                    // for "/a/b", when "/a" fails, "/b" is tried.
                    prefix = "";

                } catch (Exception e) {

                    // Failures are only logged. The method ends in the deepest directory it could
                    // reach and never throws.
                    log(2, "SftpFileTransfer::chdirIncremental() -> Couldn't change to directory '" + remoteDir + "'!");
                    log(2, e);

                }

            }

        }

    }

    /**
     * Vérifie s'il y a une connexion
     * 
     * @exception ConnectionException échec de connexion
     */
    private void checkIfConnected() throws ConnectionException {

        if (channelSftp == null || !channelSftp.isConnected()) {
            log(1, "SftpFileTransfer::checkIfConnected() -> There's no active connection!");
            throw new ConnectionException("There is no active connection!");
        }

    }

    /**
     * Vérifie si au moins le répertoire parent existe déjà
     * <p>
     * utilisé notamment par <code>makeDir()</code> et <code>removeDir()</code></p>
     * 
     * @param path nom de fichier, URL ou partie du nom de fichier ou URL
     * @param urlToFile indique s'il s'agit d'un fichier ou d'un répertoire
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     */
    private void checkIfParentExists(String path, boolean urlToFile) throws ConnectionException, CredentialException, DirectoryChangeException {

        StringTokenizer st = null;
        String previousDir = null;
        int tokens = 0;
        int i = 0;


        // on élimine les "//", s'il y a lieu
        path = path.replaceAll("\\\\", "/");

        // Leading slashes are collapsed to one and doubled trailing slashes to one, so "///a/b//"
        // becomes "/a/b/".
        while (path.length() > 1 && path.charAt(0) == '/' && path.charAt(1) == '/') {
            path = path.substring(1, path.length());
        }

        while (path.length() > 1 && path.charAt(path.length() - 1) == '/' && path.charAt(path.length() - 2) == '/') {
            path = path.substring(0, path.length() - 1);
        }

        // on ne peut pas changer vers le parent du root directory, mais s'il
        // s'agit d'un fichier, dans ce cas-là, répertoire parent est toujours
        // /
        if (path.equals("/") && !urlToFile) {

            log(1, "SftpFileTransfer::checkIfParentExists() -> There's no parent for root directory (/)!");

            throw new DirectoryChangeException("There's no root for the root directory (/).");
        }

        if (path.equals("/") && urlToFile) {
            return;
        }


        if (!path.endsWith("/")) {
            path += "/";
        }

        st = new StringTokenizer(path, "/");
        tokens = st.countTokens();

        // on sauvegarde le répertoire de départ
        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::checkIfParentExists() -> Directory before doing chdir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(0, "SftpFileTransfer::checkIfParentExists() -> Couldn't get current directory!");

            // "." stands in for an unknown starting directory. Changing back to it keeps the
            // directory the method ended in.
            previousDir = ".";
        }


        // Every element except the last is entered, so a missing parent surfaces as the
        // DirectoryChangeException thrown by chdir(). Example: "/a/b/c" gives tokens = 3, so the
        // method enters "/a" then "b", and "c" itself is never entered.
        for (i = 0; i < tokens - 1; i++) {

            String p = (i == 0 && path.startsWith("/")) ? "/" : "";

            p += st.nextToken();

            // chdir() passes each element through connect() and parseUrl() as well. With a live
            // connection, no new session is opened.
            this.chdir(p);

        }

        // on restaure le répertoire de départ et termine la session
        this.chdir(previousDir);

    }

    /**
     * Connexion au serveur, s'il n'y a pas déjà une connexion active
     * <p>
     * méthode interne</p>
     * 
     * @param url nom de fichier, URL ou partie du nom de fichier ou URL
     * @param urlToFile indique s'il s'agit d'un fichier ou d'un répertoire
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     */
    private void connect(String url, boolean urlToFile) throws ConnectionException, CredentialException {

        // The URL is parsed before the already-connected test, so host, folder and fileName
        // reflect this call even when an open connection is reused.
        parseUrl(url, urlToFile);

        // si on est déjà connecté, on n'a aucune action
        if (channelSftp != null && channelSftp.isConnected()) {

            log(1, "SftpFileTransfer::connect() -> Already connected to remote host!");

            return;
        }

        // -1 means parseUrl() found no port, and the standard SSH port 22 is used.
        if (port == -1) {

            port = 22;
        }

        // création de l'objet Session
        try {

            log(0, "SftpFileTransfer::connect() -> Connecting to '" + host + "' on port " + port + " (username = '" + username + "')...");

            // Host keys are read from known_hosts in the user's home directory. With
            // StrictHostKeyChecking set to "yes", a host missing from that file or with a
            // different key makes session.connect() fail with a ConnectionException.
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");

            session = jsch.getSession(username, host, port);

            // The proxy is set on every new session. When setProxy() was never called this is
            // null.
            session.setProxy(proxy);

            log(0, "SftpFileTransfer::connect() -> Connected successfully to server!");

        } catch (Exception e) {

            log(2, "SftpFileTransfer::connect() -> Unable to connect to server (host = '" + host + "' -- port = '" + port + "')!" );
            log(2, e);

            throw new ConnectionException("Can't connect to destination (impossible to get a SSH session -- URL = '" + url + "' -- url to file = '" + urlToFile + "' -- details = '" + e.getMessage()
                    + "').");
        }

        // on definit le password (le nom d'usager a été spécifié au moment
        // de la création de l'objet session)
        session.setPassword(password);

        log(0, "SftpFileTransfer::connect() -> Password sent.");

        // indique que la clé de l'hôte doit être vérifiée auprès des hôtes connus
        session.setConfig("StrictHostKeyChecking", "yes");
        session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");

        log(0, "SftpFileTransfer::connect() -> Config was set OK.");

        // ouverture de la session
        try {

            log(0, "SftpFileTransfer::connect() -> Opening session (timeout is 30 seconds)...");

            // This bounds only the connection and authentication phase. The read timeout set below
            // applies afterward.
            session.connect(30000); // 30 secs

            log(0, "SftpFileTransfer::connect() -> Session was opened OK.");

        } catch (Exception e) {

            log(2, "SftpFileTransfer::connect() -> Unable to open a session (host = '" + host + "' -- port = '" + port + "')!" );
            log(2, e);

            throw new ConnectionException("Can't connect to destination (impossible to connect with a session -- URL = '" + url + "' -- url to file = '" + urlToFile + "' -- details = '"
                    + e.getMessage() + "').");

        }

        try {

            log(0, "SftpFileTransfer::connect() -> Setting timeout to 30 secs...");

            // Failure to set the read timeout is only logged. The session stays open and usable.
            session.setTimeout(30000);

            log(0, "SftpFileTransfer::connect() -> Timeout was set OK...");

        } catch (JSchException e) {

            log(1, "SftpFileTransfer::connect() -> Unable to set session timeout!" );
            log(1, e);

        }

        try {

            log(0, "SftpFileTransfer::connect() -> Opening channel...");

            channel = session.openChannel("sftp");

            log(0, "SftpFileTransfer::connect() -> Channel was opened OK.");

        } catch (Exception e) {

            log(2, "SftpFileTransfer::connect() -> Unable to open a channel (host = '" + host + "' -- port = '" + port + "')!" );
            log(2, e);

            // The session is closed before throwing, so a failed channel never leaves an open SSH
            // session behind.
            session.disconnect();

            throw new ConnectionException("Can't connect to destination (impossible to get a SSH channel -- URL = '" + url + "' -- url to file = '" + urlToFile + "' -- details = '"
                    + e.getMessage() + "').");

        }

        try {

            log(0, "SftpFileTransfer::connect() -> Connecting to channel...");

            channel.connect();

            log(0, "SftpFileTransfer::connect() -> Channel's connection was opened OK.");

        } catch (Exception e) {

            log(2, "SftpFileTransfer::connect() -> Unable to connect to channel (host = '" + host + "' -- port = '" + port + "')!" );
            log(2, e);

            session.disconnect();

            throw new ConnectionException("Can't connect to destination (impossible to connect with a channel -- URL = '" + url + "' -- url to file = '" + urlToFile + "' -- details = '"
                    + e.getMessage() + "').");

        }

        // channelSftp is assigned only after the channel is connected, so a non-null connected
        // channelSftp means the whole chain succeeded. The connected flag is set last, for the
        // same reason.
        channelSftp = (ChannelSftp)channel;
        connected = true;

    }

    /**
     * Déconnexion, s'il y a lieu
     */
    private void disconnect() {

        // With a connection from openConnection(), connectedByDemand is false and this does
        // nothing. The connection then lasts until closeConnection().
        if (connectedByDemand) {
            closeConnection();
        }

    }

    /**
     * Télécharger un fichier en effectuant la transmission à une stream
     * <p>
     * note : méthode interne -- on suppose que la connexion et les
     * répertoires ont été préalablement ajustés</p>
     * 
     * @param filename nom de fichier à télécharger
     * @exception FileNotFoundException le fichier n'existe pas
     * @exception DataTransferException erreur au transfert de données
     */
    private void get(String filename) throws FileNotFoundException, DataTransferException {

        try {

            // pour journaliser la taille du fichier distant, mais seulement
            // lorsqu'il s'agit d'un seul et même fichier
            log(0, "SftpFileTransfer::get() -> Trying to list remote files...");

            try {

                // The listing only feeds the size log. Any failure here is ignored, and the
                // download goes ahead.
                FTFile[] listing = this.list(filename);

                if (listing.length == 1) {
                    log(0, "SftpFileTransfer::get() -> Remote file size = " + listing[0].getSize() + " bytes.");
                }

            } catch(Exception e) {
                log(1, "SftpFileTransfer::get() -> Unable to fetch remote file info!");
            }


            // réception du fichier
            log(0, "SftpFileTransfer::get() -> Trying to get remote file '" + filename + "'...");

            // The file is written to fos, the stream opened by createFile(). The name is relative
            // to the current remote directory.
            channelSftp.get(filename, fos);

            log(0, "SftpFileTransfer::get() -> File was retrieved OK.");

        } catch (SftpException e) {

            log(2, "SftpFileTransfer::get() -> Error while retrieving file!" );
            log(2, e);

            disconnect();

            // The partly written local file is removed so a failed download leaves no truncated
            // copy.
            if (f != null) {
                f.delete();
            }

            // An SFTP error whose message contains "Permission denied" is reported as
            // FileNotFoundException. Any other SFTP error is reported as DataTransferException.
            if (e.getMessage().indexOf("Permission denied") != -1) {
                throw new FileNotFoundException("Can't download file (detail = '" + e.getMessage() + "').");
            } else {
                throw new DataTransferException("Unexpected error downloading file (filename = '" + filename + "' -- detail = '" + e.getMessage() + "').");
            }

        }

    }

    /**
     * Envoyer un fichier, seul <code>fis</code> doit être déjà ajusté
     * <p>
     * note : méthode interne -- on suppose que la connexion et les
     * répertoires ont été préalablement ajustés</p>
     * 
     * @param filename nom du fichier qui aura été donné au fichier envoyé
     * @exception DataTransferException erreur au transfert de données
     */
    private void send(String filename) throws DataTransferException {

        try {

            // f must have been set by openFile(), because its length is read for the log.
            log(0, "SftpFileTransfer::send() -> Sending file '" + filename + "' (" + f.length() + " bytes)...");

            // The remote name is resolved against the current remote directory, which callers set
            // before calling send().
            channelSftp.put(fis, filename);

            log(0, "SftpFileTransfer::send() -> File was sent OK.");

        } catch (SftpException e) {

            log(2, "SftpFileTransfer::send() -> Error while sending file!" );
            log(2, e);

            disconnect();

            throw new DataTransferException("Can't upload file (filename = ''" + filename + "' -- detaill = '" + e.getMessage() + "').");

        }

    }

    /**
     * Crée un fichier local
     * <p>
     * en cas d'échec, la connexion est terminée, s'il y a lieu</p>
     * 
     * @param path répertoire
     * @param filename nom de fichier
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception IOException erreur d'entrée ou de sortie
     */
    protected void createFile(String path, String filename) throws InsufficientPermissionException, IOException {

        try {

            log(0, "SftpFileTransfer::createFile() -> Creating local file (path = '" + path + "' -- filename = '" + filename + "'...");

            super.createFile(path, filename);

            log(0, "SftpFileTransfer::createFile() -> File was created OK.");

        } catch(InsufficientPermissionException  e) {

            log(2, "SftpFileTransfer::createFile() -> Insufficient permission!");

            // A failure on the local side also ends a per-call connection, so the exception never
            // leaves it open.
            disconnect();

            throw e;

        } catch(IOException e) {

            log(2, "SftpFileTransfer::createFile() -> Input/output error!");

            disconnect();

            throw e;

        }

    }

    /**
     * Ouvre un fichier local
     * <p>
     * en cas d'échec, la connexion est terminée, s'il y a lieu</p>
     * 
     * @param path répertoire
     * @param filename nom de fichier
     * @exception FileNotFoundException le fichier n'a pas été trouvé
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     */
    protected void openFile(String path, String filename) throws FileNotFoundException, InsufficientPermissionException {

        try {

            log(0, "SftpFileTransfer::openFile() -> Opening local file (path = '" + path + "' -- filename = '" + filename + "')...");

            super.openFile(path, filename);

            log(0, "SftpFileTransfer::openFile() -> File was opened OK.");

        } catch(FileNotFoundException e) {

            log(2, "SftpFileTransfer::openFile() -> File not found!");

            // A failure on the local side also ends a per-call connection, so the exception never
            // leaves it open.
            disconnect();

            throw e;

        } catch (InsufficientPermissionException e) {

            log(2, "SftpFileTransfer::openFile() -> Insufficient permission!");

            disconnect();

            throw e;

        }

    }


    // --------------------------------------------------------- CONSTRUCTEUR --

    /**
     * Constructeur
     * 
     * @exception UnsupportedProtocolException protocole de transmission non supporté
     */
    public SftpFileTransfer() throws UnsupportedProtocolException {

        // The JSch instance is created with the field. No connection is made until an operation or
        // openConnection().
        log(0, "SftpFileTransfer::SftpFileTransfer() -> Instantiating object...");

    }


    // ------------------------------------------------------ MÉTHODES PUBLIQUES -- 

    /**
     * Arrêt de la transmission
     * 
     * @exception ConnectionException échec de connexion
     */
    public void abortTransfer() throws ConnectionException {

        // This check matches checkIfConnected() but throws its own message.
        if (channelSftp == null || !channelSftp.isConnected()) {

            log(1, "SftpFileTransfer::abortTransfer() -> There's no active connection!");

            throw new ConnectionException("It's impossible to abort file transfer (no active connection)!");

        }

        log(0, "SftpFileTransfer::abortTransfer() -> Aborting file transfer...");

        // Channel and session are closed directly. Unlike closeConnection(), this leaves
        // connected, fis, fos and f unchanged.
        channelSftp.disconnect();
        session.disconnect();

        log(0, "SftpFileTransfer::abortTransfer() -> File transfer was aborted OK.");

    }

    /**
     * Change le répertoire
     * <p>
     * si l'option CHDIR_INCREMENTAL est spécifiée, le changement se fait élément
     * par élément du chemin</p>
     * 
     * @param dir répertoire de changement
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     */
    public void chdir(String dir) throws ConnectionException, CredentialException, DirectoryChangeException {

        // This records whether the connection was opened just for this call. Only then is it
        // handed to disconnect() at the end. A connection already open when chdir() was called
        // stays open for the caller.
        boolean opened = !connected;

        connect(dir, false);

        if (isUrl(dir)) {
            dir = folder;
        }

        // s'il existe une demande de changement incrémental de répertoire,
        // alors on le fait
        if ((options & CHDIR_INCREMENTAL) > 0) {

            // In incremental mode no exception is thrown for a missing element, because
            // chdirIncremental() only logs.
            this.chdirIncremental(dir);
            if (opened) this.disconnect();
            return;

        }

        try {

            log(0, "SftpFileTransfer::chdir() -> Changing to directory '" + dir + "'...");

            channelSftp.cd(dir);

            log(0, "SftpFileTransfer::chdir() -> Directory change was OK!");

        } catch (SftpException e) {

            log(2, "SftpFileTransfer::chdir() -> Unable to change remote directory!" );
            log(2, e);

            throw new DirectoryChangeException("Can't change to directory (remote dir = '" + dir + "' -- detail = '" + e.getMessage() + "').");


        } finally {

            if (opened) this.disconnect();

        }

    }

    /**
     * Ferme la connexion
     */
    public void closeConnection() {

        // ici on place connectedByDemand à true pour que les appels suivants
        // à disconnect() ferment vraiment la connexion
        connectedByDemand = true;

        // déconnexion du canal sftp
        if (channelSftp != null && channelSftp.isConnected()) {

            // channelSftp and channel refer to the same object after connect(). The second test
            // then finds it already closed and only logs.
            channelSftp.disconnect();

            log(0, "SftpFileTransfer::closeConnection() -> Sftp's channel disconnected!");

        } else {

            log(1, "SftpFileTransfer::closeConnection() -> There's no Sftp's channel to be disconnected!");

        }

        // déconnexion du canal
        if (channel != null && channel.isConnected()) {

            channel.disconnect();

            log(0, "SftpFileTransfer::closeConnection() -> Channel disconnected!");

        } else {

            log(1, "SftpFileTransfer::closeConnection() -> There's no channel to be disconnected!");


        }

        // déconnexion de la session
        if (session != null && session.isConnected()) {

            session.disconnect();

            log(0, "SftpFileTransfer::closeConnection() -> Session disconnected!");

        } else {

            log(1, "SftpFileTransfer::closeConnection() -> There's no session to be disconnected!");


        }

        try {

            if (fis != null) {
                fis.close();
            }

        } catch (IOException e) {

            log(2, "SftpFileTransfer::closeConnection() -> Error while closing 'FileInputStream'!" );
            log(2, e);

        }

        try {

            if (fos != null) {
                fos.close();
            }

        } catch (IOException e) {

            log(2, "SftpFileTransfer::closeConnection() -> Error while closing 'FileOutputStream'!" );
            log(2, e);

        }


        // The streams and the local file are dropped so a later operation cannot reuse them.
        fis = null;
        fos = null;
        f = null;

        connected = false;

    }

    /**
     * Supprime un fichier
     * 
     * @param path nom de fichier, URL ou partie du nom de fichier ou URL
     * @return <code>true</code> si le fichier a été effacé avec succès, et <code>false</code> dans le cas contraire
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     */
    public boolean deleteFile(String path) throws ConnectionException, CredentialException, DirectoryChangeException {

        // The path is parsed as a file, so folder and fileName separate the directory from the
        // name.
        connect(path, true);

        if (isUrl(path)) {

            // changement de répertoire
            this.chdir(folder);

            path = fileName;

        }

        try {

            log(0, "SftpFileTransfer::deleteFile() -> Deleting remote file (URL/file = '" + path + "'...");

            // A bare name or a relative path is resolved against the current remote directory. Any
            // SFTP failure returns false instead of throwing.
            channelSftp.rm(path);

            log(0, "SftpFileTransfer::deleteFile() -> File was deleted OK.");

            return true;

        } catch (SftpException e) {

            log(1, "SftpFileTransfer::deleteFile() -> Error while deleting file!");
            log(1, e);

            return false;

        } finally {

            this.disconnect();

        }

    }

    /**
     * Télécharge un fichier
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @param localPath répertoire local, à préciser avec une barre de fin
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier n'existe pas
     */
    public void download(String url, String localPath) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, InsufficientPermissionException, FileNotFoundException {

        String previousDir = null;


        // The URL is parsed as a file so that folder and fileName split the directory from the
        // name.
        connect(url, true);

        // sauvegarde du répertoire de travail
        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::download() -> Current dir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(0, "SftpFileTransfer::download() -> Couldn't get current directory!");

            previousDir = ".";
        }

        // changement de répertoire s'il y lieu
        if (isUrl(url)) {

            // changement de répertoire
            this.chdir(folder);

            url = fileName;

        } else if (url.indexOf('/') == url.lastIndexOf('/') && url.indexOf('/') <= 0) {

            // At most one slash, and at the start if there is one. "a.txt" is fetched from the
            // current directory. "/a.txt" first changes to "/" and keeps "a.txt".
            if (url.indexOf('/') == 0) {
                this.chdir("/");
                url = url.substring(1);
            }

        } else {

            // Everything before the last slash is the directory and the rest is the name.
            // "dir/sub/a.txt" changes to "dir/sub" and fetches "a.txt".
            this.chdir(url.substring(0, url.lastIndexOf('/')));

            url = url.substring(url.lastIndexOf('/')+1);

        }

        // création du fichier
        try {
            // The local file takes the remote file's name, placed under localPath. An I/O error is
            // reported as DataTransferException.
            this.createFile(localPath, url);
        } catch(IOException e) {
            throw new DataTransferException(e.getMessage());
        } catch (InsufficientPermissionException e) {
            throw e;
        }

        // téléchargement
        this.get(url);

        // restauration du répertoire de travail
        this.chdir(previousDir);

        // déconnexion
        this.disconnect();

    }

    /**
     * Télécharge un fichier
     * <p>
     * <code>monitor</code> est ignoré</p>
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @param localPath répertoire local, à préciser avec une barre de fin
     * @param monitor interface à un moniteur du transfert, peut être <code>null</code> s'il n'y en a pas
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier n'existe pas
     */
    public void download(String url, String localPath, InterfaceMonitorDownload monitor) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, InsufficientPermissionException, FileNotFoundException {

        // on utilise la méthode à un seul fichier
        this.download(url, localPath);

    }

    /**
     * Télécharge plusieurs fichiers
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @param files noms de fichiers à télécharger
     * @param localPath répertoire local, à préciser avec une barre de fin
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier n'existe pas
     */
    public void download(String url, String[] files, String localPath) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, InsufficientPermissionException, FileNotFoundException {

        String previousDir = null;
        String fld = null;


        // The URL is parsed as a directory. Each entry in files supplies its own name.
        connect(url, false);

        // sauvegarde du répertoire de travail
        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::download() -> Current dir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(0, "SftpFileTransfer::download() -> Couldn't get current directory!");

            previousDir = ".";
        }


        if (isUrl(url)) {
            fld = folder;
        } else {
            fld = url;
        }

        for (int i=0; i<files.length; i++) {

            String filePath = null;
            int posLastSlash = 0;


            filePath = files[i].trim();

            // A blank entry stops the whole batch. Files already fetched are kept.
            if (filePath == null || filePath.length() == 0) {

                log(2, "SftpFileTransfer::download() -> Blank filename is invalid (URL = '" + url + "').");
                throw new DataTransferException("Can't download file (the filename wasn't specified -- URL/filename = '" + url + "').");
            }

            if (!filePath.startsWith("/")) {
                // A relative name is taken under the folder. For folder "in" and name "x/a.txt",
                // this gives "in/x/a.txt".
                filePath = fld + "/" + filePath;
            }

            posLastSlash = filePath.lastIndexOf('/');

            url = filePath.substring(posLastSlash + 1);

            // A slash at index 0 means the file sits in the root. "/a.txt" splits into the
            // directory "/" and the name "a.txt".
            if (posLastSlash > 0) {
                filePath = filePath.substring(0, posLastSlash);
            } else {
                filePath = "/";
            }


            // changement de répertoire
            this.chdir(previousDir);
            // The method returns to the starting directory before each file, so a relative folder
            // is always resolved from there and not from the previous file's directory.
            this.chdir(filePath);

            // création du fichier
            try {
                this.createFile(localPath, url);
            } catch(IOException e) {
                throw new DataTransferException(e.getMessage());
            } catch (InsufficientPermissionException e) {
                throw e;
            }

            // téléchargement
            this.get(url);

        }

        // restauration du répertoire de travail
        this.chdir(previousDir);

        // déconnexion
        this.disconnect();

    }

    /**
     * Télécharge plusieurs fichiers
     * <p>
     * <code>monitor</code> est ignoré</p>
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @param monitor interface à un moniteur du transfert, peut être <code>null</code> s'il n'y en a pas
     * @param files noms de fichiers à télécharger
     * @param localPath répertoire local, à préciser avec une barre de fin
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier n'existe pas
     */
    public void download(String url, String[] files, String localPath, InterfaceMonitorDownload monitor) throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException, InsufficientPermissionException, FileNotFoundException {

        // on utilise la méthode à plusieurs fichiers sans moniteur
        this.download(url, files, localPath);

    }

    /**
     * Demande de la taille d'un fichier à distance
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @return la taille du fichier demandé, en octets
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception FileListingException échec de la liste de fichiers à distance (ou fichier inexistant)
     * @exception FileNotFoundException le fichier n'existe pas
     */
    public long getSize(String url) throws ConnectionException, CredentialException, DirectoryChangeException, FileListingException, FileNotFoundException {

        FTFile[] listing = null;


        // The URL is parsed as a file so that fileName holds the name to list.
        connect(url, true);

        // sauvegarde du répertoire de travail
        String previousDir;

        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::getSize() -> Current dir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(2, "SftpFileTransfer::getSize() -> Couldn't get current directory!");

            previousDir = ".";

        }


        if (isUrl(url)) {

            this.chdir(folder);
            url = fileName;

        }


        // This lists a single name in the folder just entered. A name that is a directory usually
        // yields several entries.
        listing = this.list(url);

        // restauration du répertoire de travail
        this.chdir(previousDir);

        // The directory is restored and the connection released before the result is examined, so
        // both happen even when the lookup fails.
        this.disconnect();

        // s'il y a plus qu'un fichier dans le répertoire, c'est comme s'il
        // n'y a rien, sinon getSize()
        if (listing.length == 1) {
            // Exactly one entry is required. An empty listing or several entries both end in
            // FileNotFoundException.
            return listing[0].getSize();
        } else {

            if (isUrl(url)) {

                log(2, "SftpFileTransfer::getSize() -> Couldn't retrieve file size!");
                throw new FileNotFoundException("Impossible to retrieve file size (folder = '" + folder + "' -- file = '" + url + "').");

            } else {

                log(2, "SftpFileTransfer::getSize() -> Couldn't retrieve file size!");
                throw new FileNotFoundException("Impossible to retrieve file size (file = '" + url + "').");

            }

        }

    }

    /**
     * Demande de l'horodateur d'un fichier à distance
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @return l'horodateur du fichier demandé
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception FileListingException échec de la liste de fichiers à distance (ou fichier inexistant)
     * @exception FileNotFoundException le fichier n'existe pas
     */
    public Calendar getTimestamp(String url) throws ConnectionException, CredentialException, DirectoryChangeException, FileListingException, FileNotFoundException {

        FTFile[] listing = null;



        connect(url, true);

        // sauvegarde du répertoire de travail
        String previousDir;

        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::getTimestamp() -> Current dir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(0, "SftpFileTransfer::getTimestamp() -> Couldn't get current directory!");

            previousDir = ".";

        }


        if (isUrl(url)) {

            this.chdir(folder);
            url = fileName;

        }

        listing = this.list(url);

        // restauration du répertoire de travail
        this.chdir(previousDir);

        this.disconnect();

        if (listing.length == 1) {
            // The same one-entry rule as getSize() applies to the timestamp.
            return listing[0].getTimestamp();
        } else {

            if (isUrl(url)) {

                log(2, "SftpFileTransfer::getTimestamp() -> Couldn't retrieve file size!");
                throw new FileNotFoundException("The specified file doesn't exist (folder = '" + folder + "' -- file = '" + url + "').");

            } else {

                log(2, "SftpFileTransfer::getTimestamp() -> Couldn't retrieve file size!");
                throw new FileNotFoundException("The specified file doesn't exist (file = '" + url + "').");

            }

        }

    }

    /**
     * Liste de fichiers
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @return la liste de fichiers
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception FileListingException échec de la liste de fichiers
     */
    public FTFile[] list(String url) throws ConnectionException, CredentialException, FileListingException {

        // This records whether the connection was opened just for this call. Only then is it
        // handed to disconnect() in the finally block. When called from get(), getSize() or
        // getTimestamp() the connection is already open and stays open.
        boolean opened = !connected;

        connect(url, false);

        try {

            Vector entries = null;
            Vector fileList = null;
            FTFile[] files = null;


            if (isUrl(url)) {

                log(0, "SftpFileTransfer::list() -> Listing '" + folder + "'...");

                entries = channelSftp.ls(folder);

            } else {

                log(0, "SftpFileTransfer::list() -> Listing '" + url + "'...");

                entries = channelSftp.ls(url);
            }

            fileList = new Vector();

            // An empty listing returns a zero-length array, not an exception.
            if (entries.size() == 0) {

                log(1, "SftpFileTransfer::list() -> There's nothing to be listed!");

                return new FTFile[0];
            }

            // instance du parser UNIX
            UnixListParser parser = new UnixListParser();

            for (int i=0; i<entries.size(); i++) {

                // Each entry's string form is parsed on its own as one Unix "ls -l" line. Only the
                // first parsed result is used.
                FTPFile[] parsed = parser.parse(new String[]{entries.elementAt(i).toString()});
                FTFile file = new FTFile();
                Calendar cal = Calendar.getInstance();

                // An entry the parser returns null for is skipped without failing the listing.
                if (parsed != null) {

                    // Calendar.getInstance() starts in the default time zone and locale. Only its
                    // time is replaced by the parsed date.
                    cal.setTime(parsed[0].getModifiedDate());

                    // on met à jour les informations du fichier
                    file.setType(parsed[0].getType());
                    file.setName(parsed[0].getName());
                    file.setSize(parsed[0].getSize());
                    file.setTimestamp(cal);

                    // on ajoute cette info dans le vector
                    fileList.add(file);

                }

            }

            // When every entry was skipped, the result is an empty array, as for an empty listing.
            if (fileList.size() == 0) {

                log(1, "SftpFileTransfer::list() -> It was impossible to fetch file information!");

                return new FTFile[0];
            }

            files = new FTFile[fileList.size()];
            fileList.copyInto(files);

            return files;

        } catch(Exception e) {

            log(2, "SftpFileTransfer::list() -> Unexpected error while listing files (URL/filename = '" + url + "')." );
            log(2, e);

            // Any error, including one from the parser, is reported as FileListingException.
            throw new FileListingException("Unexpected error retrieving file size (URL/filename = '" + url + "' -- detail = '" + e.getMessage() + "').");

        } finally {

            // déconnexion
            if (opened) this.disconnect();

        }

    }

    /**
     * Crée un répertoire à distance, seulement si le répertoire parent existe déjà
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @return <code>true</code> si le répertoire a été créé avec succès ; autrement, <code>false</code>
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     */
    public boolean makeDir(String url) throws ConnectionException, CredentialException, DirectoryChangeException {

        connect(url, false);

        if (isUrl(url)) {

            url = folder;

        }

        // on vérifie le répertoire parent
        this.checkIfParentExists(url, false);


        // création du répertoire à distance
        try {

            // checkIfParentExists() has already thrown if any parent is missing, so mkdir is
            // attempted only for the last element. An SFTP failure, such as an existing directory,
            // returns false.
            log(0, "SftpFileTransfer::makeDir() -> Creating directory '" + url + "'...");

            channelSftp.mkdir(url);

            log(0, "SftpFileTransfer::makeDir() -> Directory creating was OK!");

            return true;

        } catch(SftpException e) {

            log(1, "SftpFileTransfer::makeDir() -> Directory creation failed!");
            log(1, e);

            return false;

        } finally {

            // déconnexion
            this.disconnect();

        }

    }

    /**
     * Crée un répertoire, y compris les répertoires intermédiaires
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @return <code>true</code> si le répertoire a été créé avec succès ; autrement, <code>false</code>
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     */
    public boolean makeDirs(String url) throws ConnectionException, CredentialException, DirectoryChangeException {

        String previousDir = null;

        String[] dirNames = null;
        boolean[] alreadyExists = null;

        StringTokenizer st = null;

        boolean success = true;

        int tokens = 0;
        int i = 0;


        // The URL is parsed as a directory. Its folder is split into elements below.
        connect(url, false);

        // sauvegarde du répertoire de départ
        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::makeDirs() -> Current dir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(1, "SftpFileTransfer::makeDirs() -> Couldn't get current directory!");

            previousDir = ".";

        }


        if (isUrl(url)) {
            url = folder;
        }

        // An empty path gives zero tokens. The loop is then skipped and the method returns true
        // without creating anything.
        st = new StringTokenizer(url, "/");
        tokens = st.countTokens();
        dirNames = new String[tokens];
        alreadyExists = new boolean[tokens];


        // Each element is entered in turn, so every later element is relative to the one before.
        // dirNames[i] keeps that element for the rollback, and alreadyExists[i] records whether
        // the directory existed before this call.
        for (i=0; i<tokens; i++) {

            String p = (i == 0 && url.startsWith("/")) ? "/" : "";

            dirNames[i] = p += st.nextToken();

            try {

                log(0, "SftpFileTransfer::makeDirs() -> Changing to directory '" + p + "'...");

                // A failed cd is taken to mean the directory does not exist. Any cd failure, not
                // only a missing directory, leads to a mkdir attempt.
                channelSftp.cd(p);

                log(0, "SftpFileTransfer::makeDirs() -> Directory change was OK!");

                alreadyExists[i] = true;

            } catch (SftpException e) {

                try {

                    alreadyExists[i] = false;

                    log(0, "SftpFileTransfer::makeDirs() -> Creating remote directory '" + p + "'...");

                    // If mkdir succeeds but the following cd fails, alreadyExists[i] is already
                    // false. The loop breaks with i still pointing at this element.
                    channelSftp.mkdir(p);

                    log(0, "SftpFileTransfer::makeDirs() -> Directory creation was OK!");

                    log(0, "SftpFileTransfer::makeDirs() -> Changing to remote directory '" + p + "'...");

                    channelSftp.cd(p);

                    log(0, "SftpFileTransfer::makeDirs() -> Directory was changed OK!");

                } catch (SftpException ee) {

                    log(1, "SftpFileTransfer::makeDirs() -> Unable to create/change remote directory!" );
                    log(1, ee);

                    success = false;

                    break;

                }

            }

        }

        // Brings i back to the last element the loop actually entered. On success that is tokens -
        // 1. After a break it is one before the element that failed. For "/a/b/c" failing at "c",
        // i ends at 1, the index of "b".
        i--;

        // en cas d'échec, on supprime les répertoires qui ont été créés
        if (!success) {


            // Rollback runs from the deepest entered element toward the root. Before each step the
            // working directory is dirNames[i] itself. Example: "/a/b/c" where "/a" existed, "b"
            // was created and "c" failed. From /a/b it goes up to /a, removes "b", then reaches
            // index 0, which already existed, and stops.
            while (i >= 0) {

                // un premier répertoire relatif se supprime, lui aussi, depuis son parent
                if (i > 0 || !url.startsWith("/")) {

                    try {

                        log(0, "SftpFileTransfer::makeDirs() -> Changing to parent directory...");

                        // For an absolute first element the step up is skipped, because
                        // dirNames[0] holds a full path such as "/a" and can be removed from
                        // anywhere. A relative first element is only a bare name, so it has to be
                        // removed from its parent.
                        channelSftp.cd("..");

                        log(0, "SftpFileTransfer::makeDirs() -> Directory change was OK!");

                    } catch (SftpException e) {

                        log(2, "SftpFileTransfer::makeDirs() -> Unable to change to parent directory!" );
                        log(2, e);

                        break;

                    }
                }

                // Rollback stops at the first directory that existed before the call. Directories
                // above it were not created here, so they are never removed.
                if (alreadyExists[i]) {
                    break;
                }

                try {

                    log(0, "SftpFileTransfer::makeDirs() -> Deleting remote directory '" + dirNames[i] + "'...");

                    // dirNames holds single path elements ("b", "c"), not full paths. Apart from
                    // an absolute first one, each is resolved against the parent just entered, so
                    // the order up-then-remove matters.
                    channelSftp.rmdir(dirNames[i]);

                    log(0, "SftpFileTransfer::makeDirs() -> Directory delete was OK!");

                    i--;

                } catch (SftpException e) {

                    log(2, "SftpFileTransfer::makeDirs() -> Unable to delete remote directory!" );
                    log(2, e);

                    break;

                }

            }

        }

        // The starting directory is restored on both success and rollback. Rollback may have left
        // the working directory anywhere along the path.
        this.chdir(previousDir);

        // déconnexion
        this.disconnect();

        return success;

    }

    /**
     * Ouvre une connexion au serveur
     * <p>
     * la connexion reste ouverte entre les opérations et doit être terminée
     * de manière explicite par la méthode <code>closeConnection()</code></p>
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @param username nom d'usager pour login
     * @param password mot clé pour login
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     */
    public void openConnection(String url, String username, String password) throws ConnectionException, CredentialException {

        if (url.indexOf("sftp://") == -1) {
            url = "sftp://" + url;
        }

        // indique que la connexion ne doit pas être fermée après chaque opération
        connectedByDemand = false;

        // établissement des caractères de login
        setLogin(username, password);

        // ouverture de la connexion
        connect(url, false);

    }

    /**
     * Supprime un répertoire à distance
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @return <code>true</code> si le répertoire a été effacé avec succès ; autrement, <code>false</code>
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DirectoryChangeException échec de changement de répertoire
     */
    public boolean removeDir(String url) throws ConnectionException, CredentialException, DirectoryChangeException {

        connect(url, false);

        if (isUrl(url)) {

            url = folder;

        }

        // on vérifie si le parent du répertoire existe
        this.checkIfParentExists(url, false);


        // on supprime le répertoire à distance
        try {

            // As in makeDir(), the parent has already been checked, and an SFTP failure, such as a
            // directory that is not empty, returns false.
            log(0, "SftpFileTransfer::removeDir() -> Deleting remote directory '" + url + "'...");

            channelSftp.rmdir(url);

            log(0, "SftpFileTransfer::removeDir() -> Directory delete was OK!");

            return true;

        } catch (SftpException e) {

            log(1, "SftpFileTransfer::removeDir() -> Unable to delete remote directory!" );
            log(1, e);

            return false;

        } finally {

            // déconnexion
            this.disconnect();

        }

    }

    /**
     * Renome un fichier
     * <p>
     * méthode brute qui ne vérifie pas l'existence du fichier ou
     * répertoire, non plus l'existence du fichier sous son nouveau nom</p>
     * 
     * @param src nom ou adresse courante
     * @param dst nouveau nom ou adresse
     * @return <code>true</code> si le fichier a été renomé avec succès ; autrement, <code>false</code>
     * @exception ConnectionException échec de connexion
     */
    public boolean rename(String src, String dst) throws ConnectionException {

        // rename() never opens a connection. It requires one already open, and its paths are used
        // as given, without URL parsing.
        checkIfConnected();

        try {

            log(0, "SftpFileTransfer::rename() -> Renaming from '" + src + "' to '" + dst + "'...");

            // Relative names are resolved against the current remote directory.
            channelSftp.rename(src, dst);

            log(0, "SftpFileTransfer::rename() -> Directory rename was OK!");

            return true;

        } catch (Exception e) {

            log(1, "SftpFileTransfer::rename() -> Unable to rename remote file!" );
            log(1, e);

            return false;

        } finally {

            // déconnexion
            this.disconnect();

        }

    }

    /**
     * Ajuste les paramètres du proxy
     * 
     * @param host nom ou adresse du proxy
     * @param port port du proxy
     * @param username nom d'usager pour login au proxy
     * @param password mot clé pour login au proxy
     * @param domain nom du domaine
     */
    public void setProxy(String host, int port, String username, String password, String domain) {

        // création du proxy
        proxy = new ProxyHTTP(host, port);

        // journalisation
        log(0, "SftpFileTransfer::setProxy() -> " + host + "' -- username = '" + username + "' -- password = '******' -- domain = '" + domain + "').");

        // établissement des caractères d'authentification pour le proxy
        proxy.setUserPasswd(username, password);

    }

    /**
     * Envoie un fichier vers le répertoire de départ
     * 
     * @param localPath répertoire local
     * @param localFilename nom de fichier local
     * @param remoteFilename nom de fichier à distance
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier local n'existe pas
     */
    public void upload(String localPath, String localFilename, String remoteFilename) throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException, InsufficientPermissionException, DataTransferException {
        // "." keeps the current remote directory as the destination.
        this.upload(".", localPath, localFilename, remoteFilename);
    }

    /**
     * Envoie un fichier
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @param localPath répertoire local
     * @param localFilename nom de fichier local
     * @param remoteFilename nom de fichier à distance
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier local n'existe pas
     */
    public void upload(String url, String localPath, String localFilename, String remoteFilename) throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException, InsufficientPermissionException, DataTransferException {

        String previousDir = null;


        // A connection opened here is released only by the final disconnect(). An exception thrown
        // before that point skips both the directory restore and the disconnect.
        connect(url, false);

        // sauvegarde du répertoire de travail
        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::upload() -> Current dir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(1, "SftpFileTransfer::upload() -> Couldn't get current directory!");

            previousDir = ".";

        }


        // changement de répertoire s'il y lieu
        if (isUrl(url)) {
            this.chdir(folder);
        } else {
            // A plain path is used as the target directory, so "." leaves the current directory
            // unchanged.
            this.chdir(url);
        }

        // ouverture du fichier local
        this.openFile(localPath, localFilename);

        // envoi vers le répertoire distant
        this.send(remoteFilename);

        // restauration du répertoire de travail
        this.chdir(previousDir);

        // déconnexion
        this.disconnect();

    }

    /**
     * Envoie des fichiers vers le répertoire de départ
     * 
     * @param localPaths répertoires locaux
     * @param localFilenames noms de fichiers locaux
     * @param remoteFilenames noms de fichier à distance
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier local n'existe pas
     */
    public void upload(String[] localPaths, String[] localFilenames, String[] remoteFilenames) throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException, InsufficientPermissionException, DataTransferException {
        // "." keeps the current remote directory as the destination for every file.
        this.upload(".", localPaths, localFilenames, remoteFilenames);
    }

    /**
     * Envoie des fichiers
     * 
     * @param url URL d'un répertoire ou répertoire plus le nom du fichier
     * @param localPaths répertoires locaux
     * @param localFilenames noms de fichiers locaux
     * @param remoteFilenames noms de fichier à distance
     * @exception ConnectionException échec de connexion
     * @exception CredentialException échec d'authentification
     * @exception DataTransferException erreur au transfert de données
     * @exception DirectoryChangeException échec de changement de répertoire
     * @exception InsufficientPermissionException pas de droits d'accès suffisants
     * @exception FileNotFoundException le fichier local n'existe pas
     */
    public void upload(String url, String[] localPaths, String[] localFilenames, String[] remoteFilenames) throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException, InsufficientPermissionException, DataTransferException {

        String previousDir = null;


        connect(url, false);

        // sauvegarde du répertoire de travail
        try {

            previousDir = channelSftp.pwd();

            log(0, "SftpFileTransfer::upload() -> Current dir = '" + previousDir + "'.");

        } catch (Exception e) {

            log(0, "SftpFileTransfer::upload() -> Couldn't get current directory!");


            previousDir = ".";

        }


        // changement de répertoire s'il y lieu
        if (isUrl(url)) {
            this.chdir(folder);
        } else {
            this.chdir(url);
        }


        // The three arrays are read in parallel by index, and localPaths sets the count. The other
        // two arrays must be at least as long. A failure stops the batch, but files already sent
        // remain on the server.
        for (int i=0; i<localPaths.length; i++) {

            // ouverture du fichier local
            this.openFile(localPaths[i], localFilenames[i]);

            // envoi vers le répertoire distant
            this.send(remoteFilenames[i]);

        }

        // restauration du répertoire de travail
        this.chdir(previousDir);

        // déconnexion
        this.disconnect();

    }

}

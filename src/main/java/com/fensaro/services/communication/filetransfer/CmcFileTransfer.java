package com.fensaro.services.communication.filetransfer;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;
import com.fensaro.services.communication.filetransfer.exceptions.CredentialException;
import com.fensaro.services.communication.filetransfer.exceptions.DataTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.DirectoryChangeException;
import com.fensaro.services.communication.filetransfer.exceptions.FileListingException;
import com.fensaro.services.communication.filetransfer.exceptions.FileNotFoundException;
import com.fensaro.services.communication.filetransfer.exceptions.InsufficientPermissionException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedCommandException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.MonitorTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroConexao;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ftp.InfoArq;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.File;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Implementação no CMC de um cliente para transferência de arquivos.
 *
 */
public class CmcFileTransfer extends FileTransfer implements MonitorTransfArquivos {

    // //////////////////////////////////////////////////////////////////////
    // CAMPOS ESTÁTICOS (GLOBAIS)
    // //////////////////////////////////////////////////////////////////////

    private static String logSrc = ClassUtil.obterNomeSimplesClasse(CmcFileTransfer.class);

    // //////////////////////////////////////////////////////////////////////
    // CAMPOS DA INSTÂNCIA
    // //////////////////////////////////////////////////////////////////////

    /** Cliente de transferência de arquivos. */
    ClienteTransfArquivos client;

    /** Interface para monitorar o download. */
    InterfaceMonitorDownload monDownload = null;

    // //////////////////////////////////////////////////////////////////////
    // CONSTRUTORES
    // //////////////////////////////////////////////////////////////////////

    /**
     * Construtor protegido, para evitar instanciação via classe.
     */
    protected CmcFileTransfer() throws UnsupportedProtocolException {
        String logMsg = logSrc + "::CmcFileTransfer() -> ";
        try {
            log(0, logMsg + "Instantiating client...");
            // instanciar o cliente de transferência de arquivos
            client = ControladorDeMensagens.getInstanciaControladorDeMensagens(true).criarClienteTransfArquivos();
            log(0, logMsg + "Instantiation OK.");
        } catch (Exception e) {
            // Any exception from creating the client, checked or not, is reported as
            // UnsupportedProtocolException, so no instance exists without a client.
            String msg = "Cannot instantiate client!";
            log(2, logMsg + msg);
            log(2, e);
            throw new UnsupportedProtocolException(msg);
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // MÉTODOS
    // //////////////////////////////////////////////////////////////////////

    /**
     * Aborta a transferência de arquivo em andamento.
     */
    public void abortTransfer() throws ConnectionException, UnsupportedCommandException {
        String logMsg = logSrc + "::abortTransfer() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        String errMsg = "Failed to abort transfer!";

        try {
            log(0, logMsg + "Aborting...");
            client.abort();
            log(0, logMsg + "Aborted.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                // Only ExcecaoErroConexao maps to ConnectionException. Every other client failure
                // here is reported as an unsupported command.
                throw new ConnectionException(errMsg);
            } else {
                throw new UnsupportedCommandException(errMsg);
            }
        }
    }

    /**
     * Apaga um arquivo remoto.
     *
     * @return verdadeiro se foi possível apagar o arquivo; falso caso contrário.
     */
    public boolean deleteFile(String url) throws ConnectionException, CredentialException, DirectoryChangeException,
            UnsupportedCommandException {
        String logMsg = logSrc + "::deleteFile() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        // deve retornar true se verdadeiro, false se falso
        String errMsg = "Failed to delete file!";

        try {
            parseUrl(url, true);
            // When isUrl accepts the argument, the parsed folder and file name replace it, joined
            // with the platform separator. Any other string is passed to the client as given. The
            // other single-path methods use the same rule.
            if (isUrl(url)) {
                url = folder + File.separator + fileName;
            }

            log(0, logMsg + "Deleting file '" + url + "'...");

            // apagar arquivo
            client.delete(url);

            log(0, logMsg + "File deleted.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);
            // Connection errors are always rethrown. Any other transfer error becomes a false
            // return instead of an exception, and makeDir, removeDir and rename follow the same
            // contract.
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Altera o diretório corrente na conexão para o especificado.
     */
    public void chdir(String dir)
            throws ConnectionException, CredentialException, DirectoryChangeException, UnsupportedCommandException {
        String logMsg = logSrc + "::chdir() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        String errMsg = "Failed to change directory!";

        try {
            // parsear caminho
            parseUrl(dir, false);
            // For directory operations only the parsed folder is used. Any file part in a URL is
            // dropped.
            if (isUrl(dir)) {
                dir = folder;
            }
            // mudar para o diretório
            log(0, logMsg + "Changing to directory '" + dir + "'...");
            client.cd(dir);
            log(0, logMsg + "Directory changed.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                throw new DirectoryChangeException(errMsg);
            }
        }
    }

    /**
     * Fecha a conexão do "client" que estiver sendo utilizado.
     */
    public void closeConnection() throws UnsupportedCommandException {
        String logMsg = logSrc + "::closeConnection() -> ";
        // mandar fechar, independentemente de estar conectado ou não
        log(0, logMsg + "Closing connection...");
        // Disconnect is sent without checking the connection first, so closing an already-closed
        // client reaches the client too.
        client.disconnect();
        connected = false;
        log(0, logMsg + "Connection closed.");
    }

    /**
     * Realiza um download de um arquivo do servidor para o cliente.
     */
    public void download(String url, String localPath)
            throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException,
            InsufficientPermissionException, FileNotFoundException {
        download(url, localPath, null);
    }

    /**
     * Realiza um download de um arquivo do servidor para o cliente.
     */
    public void download(String url, String localPath, InterfaceMonitorDownload monitor)
            throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException,
            InsufficientPermissionException, FileNotFoundException {
        String logMsg = logSrc + "::download() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        try {
            parseUrl(url, true);
            if (isUrl(url)) {
                url = folder + File.separator + fileName;
            }

            log(0, logMsg + "Downloading file '" + url + "' to '" + localPath + "'...");
            // The monitor is stored before the transfer because the client reports progress back
            // through statusTransfArquivo on this object. Only one monitor is held per instance at
            // a time.
            monDownload = monitor;
            client.download(url, localPath, this);
            log(0, logMsg + "File downloaded.");
        } catch (ExcecaoTransfArquivos e) {
            String errMsg = "Failed to download file!";
            log(2, logMsg + errMsg);
            log(2, e);
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                throw new DataTransferException(errMsg);
            }
        } finally {
            // The monitor is cleared on every exit, so progress callbacks arriving outside a
            // download(…, monitor) call are ignored.
            monDownload = null;
        }
    }

    /**
     * Realiza um download de vários arquivos do servidor para o cliente.
     */
    public void download(String url, String[] files, String localPath)
            throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException,
            InsufficientPermissionException, FileNotFoundException {

        // parsear caminho da pasta remota
        parseUrl(url, false);
        if (isUrl(url)) {
            url = folder;
        }
        // A trailing separator is added only when neither "/" nor "\" ends the folder. Example:
        // "pub" becomes "pub/" on a platform whose separator is "/", then "pub/a.txt".
        if (!url.endsWith("\\") && !url.endsWith("/")) {
            url = url + File.separator;
        }

        // download dos arquivos
        for (int i = 0; i < files.length; i++) {
            // Each file goes through the single-file download, which checks the connection. The
            // loop stops at the first failure, and files already fetched stay on disk.
            download(url + files[i], localPath, null);
        }
    }

    /**
     * Realiza um download de vários arquivos do servidor para o cliente.
     */
    public void download(String url, String[] files, String localPath, InterfaceMonitorDownload monitor)
            throws ConnectionException, CredentialException, DataTransferException, DirectoryChangeException,
            InsufficientPermissionException, FileNotFoundException {

        // parsear caminho da pasta remota
        parseUrl(url, false);
        if (isUrl(url)) {
            url = folder;
        }
        if (!url.endsWith("\\") && !url.endsWith("/")) {
            url = url + File.separator;
        }

        // download dos arquivos
        for (int i = 0; i < files.length; i++) {
            download(url + files[i], localPath, monitor);
        }
    }

    /**
     * Retorna o tamanho do arquivo remoto.
     */
    public long getSize(String url) throws ConnectionException, CredentialException, DirectoryChangeException,
            FileListingException, FileNotFoundException, UnsupportedCommandException {
        String logMsg = logSrc + "::getSize() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        // valor de retorno
        long size = 0;
        String errMsg = "Failed to get file size!";

        // size starts at 0 but is only returned on success. Every client failure ends in an
        // exception.
        try {
            // parsear caminho da pasta remota
            parseUrl(url, true);
            if (isUrl(url)) {
                url = folder + File.separator + fileName;
            }

            log(0, logMsg + "Getting file size for '" + url + "'...");

            // obter tamanho do arquivo
            size = client.size(url);

            log(0, logMsg + "File size got.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                throw new FileNotFoundException(errMsg);
            }
        }

        return size;
    }

    /**
     * Retorna o "timestamp" do arquivo remoto (data da última modificação).
     */
    public Calendar getTimestamp(String url) throws ConnectionException, CredentialException, DirectoryChangeException,
            FileListingException, FileNotFoundException, UnsupportedCommandException {
        String logMsg = logSrc + "::getTimestamp() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        // valor de retorno
        Calendar cal = Calendar.getInstance();
        String errMsg = "Failed to get file timestamp!";

        try {
            // parsear caminho da pasta remota
            parseUrl(url, true);
            if (isUrl(url)) {
                url = folder + File.separator + fileName;
            }

            log(0, logMsg + "Getting file timestamp for '" + url + "'...");

            // obter o "stat" do arquivo
            InfoArq[] info = client.list(url);
            // A null or empty listing means the file is absent. Otherwise the first entry's date
            // is taken, even when the listing holds several.
            if (info == null || info.length == 0) {
                // não encontrado...
                throw new FileNotFoundException(errMsg);
            }

            cal.setTime(info[0].getData());

            log(0, logMsg + "File timestamp got.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                throw new FileNotFoundException(errMsg);
            }
        }

        return cal;
    }

    /**
     * Retorna uma lista de arquivos remotos do diretório especificado.
     */
    public FTFile[] list(String url) throws ConnectionException, CredentialException, FileListingException,
            UnsupportedCommandException {
        String logMsg = logSrc + "::list() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        // valor de retorno
        FTFile[] ret = null;
        String errMsg = "Failed to get file list!";

        try {
            // parsear caminho da pasta remota
            parseUrl(url, false);
            if (isUrl(url)) {
                url = folder;
            }

            log(0, logMsg + "Getting file list for '" + url + "'...");
            InfoArq[] info = client.list(url);
            // An empty or missing listing yields an empty array, never null, so callers can
            // iterate without a null check.
            if (info == null || info.length == 0) {
                // diretório vazio...
                return new FTFile[]{};
            }
            ret = new FTFile[info.length];
            for (int i = 0; i < info.length; i++) {
                ret[i] = new FTFile();
                ret[i].setName(info[i].getNome());
                ret[i].setSize(info[i].getTamanho());
                // Each entry gets its own Calendar. Sharing one instance would leave every
                // timestamp pointing at the last date set.
                Calendar cal = Calendar.getInstance();
                cal.setTime(info[i].getData());
                ret[i].setTimestamp(cal);
                ret[i].setType(info[i].getTipo());
            }

            log(0, logMsg + "File list got.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                throw new FileListingException(errMsg);
            }
        }

        // sucesso
        return ret;
    }

    /**
     * Cria um diretório remoto.
     *
     * @return verdadeiro se foi possível criar o diretório; falso caso contrário.
     */
    public boolean makeDir(String url) throws ConnectionException, CredentialException, DirectoryChangeException,
            UnsupportedCommandException {
        String logMsg = logSrc + "::makeDir() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        // deve retornar true se verdadeiro, false se falso
        String errMsg = "Failed to create directory!";

        try {
            parseUrl(url, false);
            if (isUrl(url)) {
                url = folder;
            }

            log(0, logMsg + "Creating directory '" + url + "'...");

            // criar diretório
            client.mkdir(url);

            log(0, logMsg + "Directory created.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                return false;
            }
        }

        // sucesso
        return true;
    }

    /**
     * Cria um diretório remoto, incluindo seus diretórios "pai" necessários.
     *
     * @return verdadeiro se foi possível criar o diretório; falso caso contrário.
     */
    public boolean makeDirs(String url) throws ConnectionException, CredentialException, DirectoryChangeException,
            UnsupportedCommandException {
        String logMsg = logSrc + "::makeDirs() -> ";

        // --- variáveis da rotina

        // diretório anterior
        String previousDir = null;
        // array contendo os nomes dos diretórios a criar
        String[] dirNames = null;
        // array contendo a indicação de cada diretório se já existia
        // remotamente antes de a rotina começar
        boolean[] alreadyExists = null;
        // variável de iteração
        StringTokenizer st = null;
        // variável de controle para saber se a rotina conseguiu completo
        // sucesso
        boolean success = true;
        // quantidade de diretórios a analisar
        int tokens = 0;
        // iterador
        int i = 0;

        // --- (fim) variáveis da rotina

        // obter o diretório anterior atual (pra voltar nele em caso de erro)
        try {
            // The starting directory is captured so the method can chdir back to it at the end,
            // both after success and after rollback. That final chdir goes through
            // assertConnection and may throw DirectoryChangeException even when every directory
            // was created.
            previousDir = client.getWorkingDir();
            log(0, logMsg + "Current dir = '" + previousDir + "'.");
        } catch (Exception e) {
            // apenas avisar se não conseguiu... segue a execução, voltando para
            // "." normalmente
            log(1, logMsg + "Couldn't get current directory!");
            // When the current directory cannot be read, the method falls back to ".", so the
            // final return step stays in place instead of failing.
            previousDir = ".";
        }

        // parsear o path
        parseUrl(url, false);
        // parseUrl rewrites the shared folder and fileName fields, so folder must be read right
        // after the call that set it.
        if (isUrl(url)) {
            url = folder;
        }

        // passo 1: popular o array dirNames
        st = new StringTokenizer(url, "/");
        // An input with no segments (for example "/") gives zero tokens. The loop and rollback are
        // skipped, and the method only returns to the previous directory and reports success.
        tokens = st.countTokens();
        dirNames = new String[tokens];
        alreadyExists = new boolean[tokens];
        for (i = 0; i < tokens; i++) {
            // conseguimos ir listando os diretórios que vamos partindo
            String p = "";
            // Only the first segment gets a leading "/". Later segments stay bare names, resolved
            // against the directory entered on the previous iteration. A relative input like "a/b"
            // is therefore still treated as absolute from the root.
            if (i == 0) {
                // se for o primeiro, o path tem que estar absoluto
                p = "/";
            }
            // dirNames holds "/a", "b", "c" for "/a/b/c", not full paths. The rollback relies on
            // this when it removes each name after a cdup.
            dirNames[i] = p = p + st.nextToken();

            // tentar entrar no diretório; se não conseguir, criá-lo e entrar
            // nele, descendo um nível a cada iteração

            try {
                log(0, logMsg + "Changing to directory '" + p + "'...");
                // mudar
                client.cd(p);
                log(0, logMsg + "Directory changed.");

                // provavelmente já existe... >> se conseguir mudar é porque ja
                // está lá
                alreadyExists[i] = true;
            } catch (Exception e) {
                // provavelmente não existe, porque não conseguiu mudar... vamos
                // criar e mudar >> vamos em frente e, se não conseguir em alguma
                // das tentativas, sai fora e tenta excluir os diretórios já
                // criados (ou seja, volta)

                try {
                    // marcar cada diretório dizendo se ele já estava lá ou não
                    alreadyExists[i] = false;

                    // criar diretório remoto
                    log(0, logMsg + "Creating remote directory '" + p + "'...");
                    // The flag is cleared before mkdir. Any failure in mkdir or the following cd
                    // breaks out with i still at this index, and the rollback then starts one
                    // level above it.
                    client.mkdir(p);
                    log(0, logMsg + "Directory created.");

                    // mudar
                    log(0, logMsg + "Changing to remote directory '" + p + "'...");
                    client.cd(p);
                    log(0, logMsg + "Directory changed.");
                } catch (Exception ee) {
                    // não conseguiu ir adiante...
                    log(1, logMsg + "Unable to create/change remote directory!");
                    log(1, ee);

                    // After a failure the working directory is whichever level was last entered.
                    // The rollback below starts from there.
                    success = false;
                    // sair do laço...
                    break;
                }
            }
        }

        // o valor de "i" agora é o número do último diretório ao qual
        // conseguimos mudar
        // (para o caso de ter dado alguma falha no laço anterior, o diretório
        // não foi mudado)
        i = i - 1;

        // passo 2: rollback, se necessário
        if (!success) {
            // Rollback walks back up from the deepest directory entered and removes only what this
            // call created. Before the loop, i drops to the last index actually entered: a break
            // at index k leaves i at k, so the walk starts at k-1. Example: "/a/b/c" where /a
            // exists, b is created, and c fails. The walk starts at 1, goes up to /a, removes "b",
            // then reaches index 0 and stops because /a already existed.
            while (i >= 0) {
                // Index 0 has no parent step. Every deeper level first climbs one level, so the
                // relative name in dirNames[i] is removed from its parent. It must therefore stay
                // in step with the one-level-per-iteration descent of the first loop.
                if (i > 0) {
                    try {
                        // voltar para o diretório anterior
                        log(0, logMsg + "Changing to parent directory...");
                        // If climbing fails, the walk stops, and directories below the current
                        // position are left in place, not removed by a path that might resolve
                        // wrongly.
                        client.cdup();
                        log(0, logMsg + "Directory changed.");
                    } catch (Exception e) {
                        log(2, logMsg + "Unable to change to parent directory!");
                        log(2, e);

                        // deu erro tentando voltar pro diretório anterior
                        // já aserá, saímos do loop... (assim, "garantimos"
                        // que os diretórios mais baixos ficam aí mesmo)
                        break;
                    }
                }

                // só excluir se não havia já antes
                if (alreadyExists[i]) {
                    // se já existia remotamente, não sair excluindo todos
                    // os outros diretórios criados... sair fora
                    break;
                }

                // Hitting a directory marked as already existing also ends the walk, because every
                // level above it existed too. On success i moves one level up; a failed removal
                // ends the walk without touching higher levels.
                try {
                    // excuir o diretório
                    log(0, logMsg + "Deleting remote directory '" + dirNames[i] + "'...");
                    client.rmdir(dirNames[i]);
                    log(0, logMsg + "Directory deleted.");

                    // decrementar o contador
                    i--;
                } catch (Exception e) {
                    log(2, logMsg + "Unable to delete remote directory!");
                    log(2, e);

                    // deu erro excuindo...
                    break;
                }
            }
        }

        // retornar ao diretório corrente original
        chdir(previousDir);

        // retornar se tudo deu certo ou não
        return success;
    }

    /**
     * Abre uma conexão de transferência de arquivos no "client".
     */
    public void openConnection(String url, String username, String password)
            throws ConnectionException, CredentialException, UnsupportedCommandException {
        String logMsg = logSrc + "::openConnection() -> ";
        // validar os dados de entrada e setar valores default

        // limpar o esquema e usar "ftp://" antes de chamar o parse
        String errMsg = "Failed to connect!";

        try {
            log(0, logMsg + "Parsing: '" + url + "'...");
            int ind = url.indexOf("://");
            if (ind != -1) {
                url = url.substring(ind + 3);
            }
            url = "ftp://" + url;

            parseUrl(url, false);

            // A port of zero or below, including one absent from the URL if parseUrl leaves it
            // that way, is replaced with 4000.
            if (port < 1) {
                // aplicar um valor default
                log(0, logMsg + "Invalid port! Adjusting to default 4000...");
                port = 4000;
            }

            Servico svcRemoto = null;
            try {
                // A host or port the service constructor rejects becomes a ConnectionException
                // before any connect attempt.
                svcRemoto = new Servico(new Host(host), String.valueOf(port));
            } catch (Exception e) {
                String msg = "Invalid service specification!";
                log(2, logMsg + msg);
                throw new ConnectionException(msg);
            }
            log(0, logMsg + "Connecting to '" + svcRemoto.toStrLog() + "'...");

            // conectar
            client.connect(svcRemoto);

            // connected is set only after connect returns without throwing. A failed attempt
            // leaves the flag as it was.
            connected = true;
            log(0, logMsg + "Connected.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção
            throw new ConnectionException(errMsg);
        }
    }

    /**
     * Remove um diretório remoto.
     *
     * @return verdadeiro se foi possível remover o diretório; falso caso contrário.
     */
    public boolean removeDir(String url) throws ConnectionException, CredentialException, DirectoryChangeException,
            UnsupportedCommandException {
        String logMsg = logSrc + "::removeDir() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        // deve retornar true se verdadeiro, false se falso
        String errMsg = "Failed to remove directory!";

        try {
            parseUrl(url, false);
            if (isUrl(url)) {
                url = folder;
            }

            log(0, logMsg + "Removing directory '" + url + "'...");

            // remover dir
            client.rmdir(url);

            log(0, logMsg + "Directory removed.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                return false;
            }
        }

        // sucesso
        return true;
    }

    /**
     * Renomeia um arquivo ou diretório remoto.
     */
    public boolean rename(String src, String dst) throws ConnectionException, UnsupportedCommandException {
        String logMsg = logSrc + "::rename() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        // deve retornar true se verdadeiro, false se falso
        String errMsg = "Failed to rename file!";

        try {
            parseUrl(src, true);
            if (isUrl(src)) {
                src = folder + File.separator + fileName;
            }

            // Parsing dst overwrites folder and fileName. src must therefore be resolved into its
            // own string before this second parse.
            parseUrl(dst, true);
            if (isUrl(dst)) {
                dst = folder + File.separator + fileName;
            }

            log(0, logMsg + "Renaming file '" + src + "' to '" + dst + "'...");

            // renomear o arquivo
            client.rename(src, dst);

            log(0, logMsg + "File renamed.");
        } catch (ExcecaoTransfArquivos e) {
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                return false;
            }
        }

        // sucesso
        return true;
    }

    /**
     * Upload de um arquivo para o servidor.
     */
    public void upload(String localPath, String localFilename, String remoteFilename)
            throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException,
            InsufficientPermissionException, DataTransferException, UnsupportedCommandException {
        String logMsg = logSrc + "::upload() -> ";

        // verificar se a conexão já foi aberta
        assertConnection();

        try {
            // The local directory and file name are joined with the same trailing-separator rule
            // used for remote folders.
            if (!localPath.endsWith("\\") && !localPath.endsWith("/")) {
                localPath = localPath + File.separator;
            }

            String origem = localPath + localFilename;
            String destino = remoteFilename;

            parseUrl(destino, true);
            if (isUrl(destino)) {
                destino = folder + File.separator + fileName;
            }

            log(0, logMsg + "Uploading file '" + origem + "' to  '" + destino + "'...");
            // No monitor is passed, so uploads report no progress through this class.
            client.upload(origem, destino, null);
            log(0, logMsg + "File uploaded.");
        } catch (ExcecaoTransfArquivos e) {
            String errMsg = "Failed to Upload file!";
            log(2, logMsg + errMsg);
            log(2, e);

            // relançar a exceção apropriada e sair
            if (e instanceof ExcecaoErroConexao) {
                throw new ConnectionException(errMsg);
            } else {
                throw new DataTransferException(errMsg);
            }
        }
    }

    /**
     * Upload de um arquivo para o servidor.
     */
    public void upload(String remotePath, String localPath, String localFilename, String remoteFilename)
            throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException,
            InsufficientPermissionException, DataTransferException, UnsupportedCommandException {
        if (!remotePath.endsWith("\\") && !remotePath.endsWith("/")) {
            remotePath = remotePath + File.separator;
        }
        String destino = remotePath + remoteFilename;
        upload(localPath, localFilename, destino);
    }

    /**
     * Upload de vários arquivos para o servidor.
     */
    public void upload(
            String remotePath,
            String[] localPaths,
            String[] localFilenames,
            String[] remoteFilenames)
            throws ConnectionException, CredentialException, DirectoryChangeException, FileNotFoundException,
            InsufficientPermissionException, DataTransferException, UnsupportedCommandException {
        if (!remotePath.endsWith("\\") && !remotePath.endsWith("/")) {
            remotePath = remotePath + File.separator;
        }

        String destino = null;
        // The count comes from localFilenames. localPaths and remoteFilenames must have at least
        // as many entries, or the loop ends in ArrayIndexOutOfBoundsException. The loop stops at
        // the first failed upload.
        for (int i = 0; i < localFilenames.length; i++) {
            destino = remotePath + remoteFilenames[i];
            upload(localPaths[i], localFilenames[i], destino);
        }
    }

    /**
     * Verifica se o "client" está com a conexão aberta ou não.
     */
    private void assertConnection() throws ConnectionException {
        // This check asks the client itself and never reads the connected field. A dropped link is
        // caught even if closeConnection was never called.
        if (client == null || !client.isConnected()) {
            throw new ConnectionException("No active connection!");
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // MÉTODOS MONITORAR TRANSFERÊNCIA (upload e download)
    // //////////////////////////////////////////////////////////////////////

    /**
     * Monitora o status da transferência de arquivos.
     *
     * @param  idSessao Identificador da sessão de transferência de arquivos.
     * @param  fileName URL (ou path) do arquivo sendo transferido.
     * @param  tamTotal Tamanho total do arquivo (em bytes).
     * @param  qtdBytes Quantidade transferida (em bytes).
     */
    public void statusTransfArquivo(long idSessao, String fileName, long tamTotal, long qtdBytes) {
        // Progress is forwarded only while a download with a monitor is running. Uploads pass no
        // monitor to the client and produce nothing here.
        if (monDownload == null) {
            return;
        }
        // The session id is not passed on. The monitor receives this object, the file name, and
        // the byte counts.
        monDownload.monitorarDownload(this, fileName, tamTotal, qtdBytes);
    }

    /**
     * Assinala que um erro ocorreu durante a transferência de arquivos.
     *
     * @param  idSessao Identificador da sessão de transferência de arquivos.
     * @param  fileName URL (ou path) do arquivo sendo transferido.
     */
    public void erroOcorridoTransfArquivo(long idSessao, String fileName) {
        // Transfer errors reported by the client are only logged here. The failure reaches the
        // caller through the exception thrown by the client call itself.
        log(2, "Erro downloading file '" + fileName + "'!");
    }
}

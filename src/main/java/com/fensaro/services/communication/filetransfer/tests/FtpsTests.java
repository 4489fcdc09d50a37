/*
 * Runs a fixed sequence of FTP operations over SSL against the root URL and prints one labelled
 * line per step. main gets a FileTransfer for PROTOCOL_FTP and keeps it in the static ft field,
 * which showListing also reads. It then creates local files, creates and removes remote
 * directories, uploads, reads a size, downloads, deletes and lists the root. A false boolean
 * result prints FALHA and the run continues. A caught exception calls fatal, which ends the JVM,
 * so no later step runs. Later steps rely on earlier ones, so their order matters.
 */
package com.fensaro.services.communication.filetransfer.tests;

import com.fensaro.services.communication.filetransfer.FTFile;
import com.fensaro.services.communication.filetransfer.FileTransfer;
import com.fensaro.services.communication.filetransfer.FileTransferConstants;
import com.fensaro.services.communication.filetransfer.FtpFileTransferSwingMonitor;
import com.fensaro.services.communication.filetransfer.exceptions.FileTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedCommandException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;

public class FtpsTests implements FileTransferConstants
{
    /**
     * Assigned once by main and read by showListing, which therefore must not run before
     * getInstance succeeds.
     */
    private static FileTransfer ft = null;

    /**
     * Prints a blank line and the message, then exits with status 1, so code after a fatal call
     * never executes.
     */
    private static void fatal(String msg)
    {
        pln();
        pln("    FATAL: "+msg);
        System.exit(1);
    }

    private static void pln()
    {
        System.out.println();
    }

    private static void pln(String msg)
    {
        System.out.println(msg);
    }

    /**
     * Writes one line per listing entry. The first line holds the label, and later lines are
     * space-indented so the names align beneath it. An empty array prints N/A. Exceptions from
     * list reach main's catch.
     */
    private static void showListing(String url) throws Exception
    {
        FTFile[] listing = ft.list(url);
        // getType indexes this array: 0 is file, 1 dir, 2 link and 3 unknown. Any other value
        // throws ArrayIndexOutOfBoundsException, which main turns into a fatal exit.
        String[] types = { "file", "dir", "link", "unknown" };

        if ( listing.length == 0 ) {
            pln(" => Listagem de arquivos/diretorios     : N/A");
            return;
        }

        for( int i=0; i<listing.length; i++ ) {
            if ( i == 0 ) {
                System.out.print(" => Listagem de arquivos/diretorios     : "+listing[0].getName());
                System.out.print(" ("+listing[0].getSize()+" bytes -");
                System.out.print(" type = "+types[listing[0].getType()]+")");
                System.out.println();
            }
            else {
                System.out.print("                                          "+listing[i].getName());
                System.out.print(" ("+listing[i].getSize()+" bytes -");
                System.out.print(" type = "+types[listing[i].getType()]+")");
                System.out.println();
            }
        }
    }

    public static void main(String[] args)
    {
        String rootUrl      = "ftps://127.0.0.1/";
        // Parallel arrays paired by index: index 1 uploads ./arq2.txt as arq2.txt. The same three
        // remote names are deleted later.
        String[] localPaths = { ".", ".", "." };
        String[] localFiles = { "arq1.txt", "arq2.txt", "arq3.txt" };
        String[] remoteFiles = { "arq1.txt", "arq2.txt", "arq3.txt" };

        boolean result;

        pln("CLASSE DE TESTES --- PROTOCOLO FTPS (IMPLICITO)");
        pln("===============================================");
        pln();
        pln(" => Versao da API                       : "+FileTransfer.getVersion());

        // A failed getInstance ends the run in fatal, so ft is set for every line below.
        try { ft = FileTransfer.getInstance(PROTOCOL_FTP); }
        catch ( UnsupportedProtocolException euc ) {
            fatal("O protocolo especificado nao e' suportado!");
        }

        // Both options are OR-ed into one mask that governs the calls below.
        ft.setOptions(EXPLICIT_SSL | MODE_PASSIVE);
        ft.setLogin(null,null);

        try {
            // Must run before the uploads, which read test.txt and arq1.txt to arq3.txt from the
            // working directory.
            TestFile.createFiles(5000);
            pln(" => Criacao de arquivos locais          : OK");
        }
        catch( Exception e ) {
            fatal("Erro na criacao dos arquivos locais!");
        }

        try {
            // False only prints FALHA; execution continues with the next step.
            result = ft.makeDir(rootUrl+"diretorio_1");
            pln(" => Criacao de diretorio remoto         : "+((result) ? "OK" : "FALHA"));
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar criar diretorio!");
        }

        try {
            // Deletes the directory just created. When this returns true, makeDirs below starts
            // with neither level present.
            result = ft.removeDir(rootUrl+"diretorio_1");
            pln(" => Remocao de diretorio remoto         : "+((result) ? "OK" : "FALHA"));
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar remover diretorio!");
        }

        try {
           // Creates both levels in one call; the uploads and deletes below all use the inner
           // directory.
           result = ft.makeDirs(rootUrl+"diretorio_1/diretorio_1_1");
            pln(" => Criacao de caminho com 2 diretorios : "+((result) ? "OK" : "FALHA"));
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar criar diretorios!");
        }

        try {
            ft.upload(rootUrl+"diretorio_1/diretorio_1_1",".","test.txt","test.txt");
            pln(" => Upload de arquivo                   : OK");
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar subir arquivo!");
        }

        try {
            // Sends the three index-paired files in one call.
            ft.upload(rootUrl+"diretorio_1/diretorio_1_1",localPaths,localFiles,remoteFiles);
            pln(" => Upload de multiplos arquivos        : OK");
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar subir multiplos arquivo!");
        }

        try {
            // Reads the size of test.txt, uploaded two steps above.
            long size = ft.getSize(rootUrl+"diretorio_1/diretorio_1_1/test.txt");
            pln(" => Tamanho de arquivo remoto           : "+size+" bytes");
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar recuperar tamanho de arquivo!");
        }

        try {
            // Local files are cleared first, so the downloaded test.txt in the working directory
            // is the server's copy.
            TestFile.removeFiles();
            pln(" => Remocao de arquivos locais          : OK");
        }
        catch( Exception e ) {
            fatal("Erro na remocao dos arquivos locais!");
        }

        try {
            // A monitor object is passed along with the download as its third argument.
            ft.download(rootUrl+"diretorio_1/diretorio_1_1/test.txt",".",new FtpFileTransferSwingMonitor());
            pln(" => Download de arquivo                 : OK");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar descer arquivo!");
        }

        try {
            // All four remote files go before their directories, because a directory that still
            // holds entries generally cannot be removed.
            result = ft.deleteFile(rootUrl+"diretorio_1/diretorio_1_1/test.txt");
            pln(" => Remocao de arquivo remoto 1         : "+((result) ? "OK" : "FALHA"));

            result = ft.deleteFile(rootUrl+"diretorio_1/diretorio_1_1/arq1.txt");
            pln(" => Remocao de arquivo remoto 2         : "+((result) ? "OK" : "FALHA"));

            result = ft.deleteFile(rootUrl+"diretorio_1/diretorio_1_1/arq2.txt");
            pln(" => Remocao de arquivo remoto 3         : "+((result) ? "OK" : "FALHA"));

            result = ft.deleteFile(rootUrl+"diretorio_1/diretorio_1_1/arq3.txt");
            pln(" => Remocao de arquivo remoto 4         : "+((result) ? "OK" : "FALHA"));
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar remover arquivo!");
        }

        try {
            // The child directory is removed before its parent for the same reason.
            result = ft.removeDir(rootUrl+"diretorio_1/diretorio_1_1");
            pln(" => Remocao do diretorio 2              : "+((result) ? "OK" : "FALHA"));

            result = ft.removeDir(rootUrl+"diretorio_1");
            pln(" => Remocao do diretorio 1              : "+((result) ? "OK" : "FALHA"));
        }
        catch( UnsupportedCommandException e ) {
            fatal("Comando nao suportado pelo protocolo atual!");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar remover diretorios!");
        }

        try {
            // Lists the root last; after successful removals, diretorio_1 should not appear.
            showListing(rootUrl);
        }
        catch( Exception e ) {
            fatal("Erro ao executar listagem de arquivos!");
        }
    }

}

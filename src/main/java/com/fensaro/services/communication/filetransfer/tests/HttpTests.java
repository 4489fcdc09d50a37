/*
 * Downloads one file and then a list of files over HTTP through a proxy, printing one line per
 * step. main gets a FileTransfer for PROTOCOL_HTTP into the static ft field and sets the proxy
 * before any download. Any caught exception goes to fatal, which exits with status 1 and skips the
 * remaining steps.
 */
package com.fensaro.services.communication.filetransfer.tests;

import com.fensaro.services.communication.filetransfer.FileTransfer;
import com.fensaro.services.communication.filetransfer.FileTransferConstants;
import com.fensaro.services.communication.filetransfer.exceptions.FileTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedCommandException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;

public class HttpTests implements FileTransferConstants
{
    /**
     * Assigned once in main; because fatal exits if getInstance fails, later calls never see null.
     */
    private static FileTransfer ft = null;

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

    public static void main(String[] args)
    {
        // -DrootUrl, -DproxyHost e -DproxyPort apontam o teste para outro servidor
        String rootUrl = System.getProperty("rootUrl", "http://www.bank.example");
        // Each path starts with a slash because the default rootUrl ends without one.
        String[] files1 = {
            "/html/img/img_logo_pop.gif",
            "/html/img/img_simbologia_1.gif"
        };

        pln("CLASSE DE TESTES --- PROTOCOLO HTTP");
        pln("===================================");
        pln();
        pln(" => Versao da API                       : "+FileTransfer.getVersion());

        //
        // Requisita uma instancia da classe FileTransfer
        //
        try { ft = FileTransfer.getInstance(PROTOCOL_HTTP); }
        catch ( UnsupportedProtocolException euc ) {
            fatal("O protocolo especificado nao e' suportado!");
        }

        //
        // Altera as configuracoes do Proxy HTTP
        //
        try { ft.setProxy(System.getProperty("proxyHost","192.168.1.254"),Integer.getInteger("proxyPort",3128),"USERNAME","PASSWORD","DOMAIN_NTLM"); }
        catch ( UnsupportedCommandException euc ) {
            fatal("Nao foi possivel definir as opcoes de proxy!");
        }

        // The proxy set above applies here. The file URL is rootUrl joined directly with an
        // absolute path and is saved into the working directory.
        try {
            ft.download(rootUrl+"/html/img/img_logo_bank.gif",".");
            pln(" => Download de arquivo                 : OK");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar descer arquivo!");
        }

        try {
            // The base URL and the path array are passed separately, and every file is saved into
            // the working directory.
            ft.download(rootUrl,files1,".");
            pln(" => Download de multiplos arquivos      : OK");
        }
        catch( FileTransferException e ) {
            fatal("Erro na conexao ao tentar descer arquivo!");
        }
    }

}

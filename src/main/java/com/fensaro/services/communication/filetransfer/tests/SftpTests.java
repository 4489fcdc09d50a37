/*
 * Runs an ordered SFTP smoke test against one server and prints a Portuguese status line per step.
 * main creates local files through TestFile, then opens the connection, makes and enters a remote
 * directory, uploads, returns to the parent and downloads, queries size and timestamp, renames and
 * lists, and deletes everything again. Every step relies on the remote state left by the step
 * before, so reordering breaks later steps. Any exception ends the run through fatal with exit
 * status 1, while operations that return a boolean print FALHA and let the run continue.
 */
package com.fensaro.services.communication.filetransfer.tests;

import com.fensaro.services.communication.filetransfer.FTFile;
import com.fensaro.services.communication.filetransfer.FileTransfer;
import com.fensaro.services.communication.filetransfer.FileTransferConstants;
import com.fensaro.services.communication.filetransfer.FtpFileTransferSwingMonitor;
import com.fensaro.services.communication.filetransfer.exceptions.FileTransferException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedCommandException;
import com.fensaro.services.communication.filetransfer.exceptions.UnsupportedProtocolException;

import java.util.Calendar;

public class SftpTests implements FileTransferConstants {
	/**
	 * Shared by main and showListing; main assigns it before any other use, and if that fails
	 * fatal exits, so later code never sees null.
	 */
	private static FileTransfer ft = null;

	/**
	 * Prints a blank line and the message, then ends the JVM with status 1, so no later step runs
	 * after a failure.
	 */
	private static void fatal(String msg) {/*{{{*/
		pln();
		pln("    FATAL: " + msg);
		System.exit(1);
	}/*}}}*/

	private static void pln() {/*{{{*/
		System.out.println();
	}/*}}}*/

	private static void pln(String msg) {/*{{{*/
		System.out.println(msg);
	}/*}}}*/

	/**
	 * Lists a remote path through the shared ft and prints one row per entry, giving its name,
	 * size and type label.
	 */
	private static void showListing(String url) throws Exception {/*{{{*/
		FTFile[] listing = ft.list(url);
		// Indexed by getType(), so types 0 to 3 map to file, dir, link and unknown; any other
		// value throws ArrayIndexOutOfBoundsException, which main's catch turns into a fatal
		// listing error.
		String[] types = {"file", "dir", "link", "unknown"};

		if (listing.length == 0)
			pln(" => Listagem de arquivos / diret.       : N/A");
		else {
			for (int i = 0; i < listing.length; i++) {
				// Only the first row carries the label; later rows use spaces of the label's width
				// so the names line up beneath it.
				if (i == 0) {
					System.out.print(" => Listagem de arquivos/diretorios     : " + listing[0].getName());
					System.out.print(" (" + listing[0].getSize() + " bytes -");
					System.out.print(" type = " + types[listing[0].getType()] + ")");
					System.out.println();
				}
				else {
					System.out.print("                                          " + listing[i].getName());
					System.out.print(" (" + listing[i].getSize() + " bytes -");
					System.out.print(" type = " + types[listing[i].getType()] + ")");
					System.out.println();
				}
			}
		}
	}/*}}}*/

	public static void main(String[] args) {/*{{{*/
		// -DrootUrl aponta o teste para outro servidor
		String rootUrl = System.getProperty("rootUrl", "sftp://192.168.1.216/");
		// Parallel arrays read index by index by the multi-file upload: three entries, each taken
		// from "." and keeping its local file name on the remote side.
		String[] localPaths = {".",".","."},
				localFiles = { "arq1.txt", "arq2.txt", "arq3.txt" },
				remoteFiles = { "arq1.txt", "arq2.txt", "arq3.txt" };


		pln("CLASSE DE TESTES --- PROTOCOLO SFTP");
		pln("===================================");
		pln();

		pln(" => Versao da API                       : " + FileTransfer.getVersion());
		try {
			// 4 = protocolo SFTP
			ft = FileTransfer.getInstance(PROTOCOL_SFTP);
		}
		catch (UnsupportedProtocolException ex) {
			fatal("O protocolo especificado nao e' suportado!");
		}

		// Credentials are passed later, directly to openConnection.
		ft.setLogin(null, null);

		// Seção de criação de arquivos locais
		try {
			// Writes arq1.txt, arq2.txt, arq3.txt and test.txt locally; each holds its own name
			// plus CRLF, then 64-byte blocks until at least 1000 × 1024 = 1,024,000 data bytes,
			// and gets a fixed modification time.
			TestFile.createFiles(1000);
			pln(" => Criacao de arquivos locais          : OK");
		}
		catch (Exception ex) {
			fatal("Erro na criacao dos arquivos locais!");
		}

		try {
			ft.openConnection(rootUrl, "tester", "<PASSWORD>");
			pln(" => Abertura de conexao ao host remoto  : OK");
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Impossivel conectar ao host especificado!");
		}

		// Seção de criação de diretórios
		try {
			ft.makeDir("diretorio_1");
			pln(" => Criacao de diretorio remoto         : OK");
		}
		catch (Exception ex) {
			fatal("Erro ao criar diretorio remoto [" + ex.getMessage() + "]!");
		}

		// Seção de mudança de diretório
		try {
			// Uploads that follow land inside diretorio_1 because of this change of directory.
			ft.chdir("diretorio_1");
			pln(" => Mudanca de diretorio remoto         : OK");
		}
		catch (Exception ex) {
			fatal("Erro ao navegar em diretorio remoto [" + ex.getMessage() + "]!");
		}

		// Seção de upload de arquivos única
		try {
			ft.upload(".", ".", "test.txt", "test.txt");
			pln(" => Upload de arquivo                   : OK");
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar subir arquivo!");
		}

		// Seção de upload de arquivos múltiplos
		try {
			ft.upload(".", localPaths, localFiles, remoteFiles);
			pln(" => Upload de multiplos arquivos        : OK");
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar subir multiplos arquivo!");
		}

		// Seção de remoção de arquivos locais
		try {
			// Deletes the local copies before the downloads write into the same directory.
			TestFile.removeFiles();
			pln(" => Remocao de arquivos locais          : OK");
		}
		catch (Exception ex) {
			fatal("Erro na remocao dos arquivos locais!");
		}

		// Seção de mudança de diretório
		try {
			// Goes back to the parent directory, which is why the later remote paths carry the
			// diretorio_1/ prefix.
			ft.chdir("..");
			pln(" => Mudanca de diretorio remoto         : OK");
		}
		catch (Exception ex) {
			fatal("Erro ao navegar em diretorio remoto [" + ex.getMessage() + "]!");
		}

		// Seção de download de arquivos
		try {
			// Each download gets a new monitor instance rather than reusing one.
			ft.download("diretorio_1/test.txt", ".", new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 1               : OK");
			ft.download("diretorio_1/arq1.txt", ".", new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 2               : OK");
			ft.download("diretorio_1/arq2.txt", ".", new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 3               : OK");
			ft.download("diretorio_1/arq3.txt", ".", new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 4               : OK");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar descer arquivo!");
		}

		// Obter o tamanho de um arquivo remoto
		try {
			long size = ft.getSize("diretorio_1/test.txt");
			pln(" => Tamanho de arquivo remoto           : " + size + " bytes");
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar recuperar tamanho de arquivo!");
		}

		// Obter o timestamp do arquivo remoto
		try {
			Calendar cal = ft.getTimestamp("diretorio_1/test.txt");
			pln(" => Data/hora de arquivo remoto         : " + cal.getTime() );
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar recuperar tamanho de arquivo!");
		}

		// Renomeando o arquivo remoto
		try {
			// The listing below runs while the file is named abcd.txt; the second rename restores
			// test.txt so the deletions that follow find it.
			boolean result = ft.rename("diretorio_1/test.txt", "diretorio_1/abcd.txt");
			pln(" => Renomeio de arquivo remoto 1        : " + (result ? "OK" : "FALHA"));
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar remover arquivo!");
		}

		// Seção de listagem de arquivos
		try {
			showListing("diretorio_1");
		}
		catch (Exception ex) {
			fatal("Erro ao executar listagem de arquivos!");
		}

		// Renomeando o arquivo remoto (volta-se ao seu nome original)
		try {
			boolean result = ft.rename("diretorio_1/abcd.txt", "diretorio_1/test.txt");
			pln(" => Renomeio de arquivo remoto 2        : " + (result ? "OK" : "FALHA"));
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar remover arquivo!");
		}

		// Seção de remoção de arquivos remotos
		try {
			// All four files are deleted before removeDir, since the directory must already be
			// empty by then.
			boolean result = ft.deleteFile("diretorio_1/test.txt");
			pln(" => Remocao de arquivo remoto 1         : " + (result ? "OK" : "FALHA"));
			result = ft.deleteFile("diretorio_1/arq1.txt");
			pln(" => Remocao de arquivo remoto 2         : " + (result ? "OK" : "FALHA"));
			result = ft.deleteFile("diretorio_1/arq2.txt");
			pln(" => Remocao de arquivo remoto 3         : " + (result ? "OK" : "FALHA"));
			result = ft.deleteFile("diretorio_1/arq3.txt");
			pln(" => Remocao de arquivo remoto 4         : " + (result ? "OK" : "FALHA"));
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar remover arquivo!");
		}

		// Seção de remoção de diretórios
		try {
			boolean result = ft.removeDir("diretorio_1");
			pln(" => Remocao de diretorio remoto         : " + (result ? "OK" : "FALHA"));
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar remover diretorio!");
		}

		// Criação de diretórios aninhados
		try {
			// Creates the parent and the child in one call; removal below goes child first, then
			// parent, so each directory is empty when it is removed.
			ft.makeDirs("diretorio_1/diretorio_1_1");
			pln(" => Criacao de diretorios remotos       : OK");
		}
		catch (Exception ex) {
			fatal("Erro ao criar diretorios remotos [" + ex.getMessage() + "]!");
		}

		// Remoção de diretórios
		try {
			boolean result = ft.removeDir("diretorio_1/diretorio_1_1");
			pln(" => Remocao de diretorio remoto 1       : " + (result ? "OK" : "FALHA"));
			result = ft.removeDir("diretorio_1");
			pln(" => Remocao de diretorio remoto 2       : " + (result ? "OK" : "FALHA"));
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
		catch (FileTransferException ex) {
			fatal("Erro na conexao ao tentar remover diretorio! " + ex.getMessage());
		}

		// Seção de listagem de arquivos
		try {
			// Lists the starting remote directory once both test directories are removed, so
			// diretorio_1 should be absent.
			showListing(".");
		}
		catch (Exception ex) {
			fatal("Erro ao executar listagem de arquivos!");
		}

		try {
			// Only UnsupportedCommandException is caught here; a successful close ends the run
			// with normal exit status.
			ft.closeConnection();
		}
		catch (UnsupportedCommandException ex) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
	}/*}}}*/
}

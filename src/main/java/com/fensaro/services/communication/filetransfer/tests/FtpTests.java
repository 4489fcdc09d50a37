/*
 * Runs an ordered smoke test of the FileTransfer API against an FTP server and doubles as a usage
 * example, printing one status line per step. Any step that throws calls fatal, which exits with
 * status 1. main sets the static field ft, configures login and passive mode, and connects. It
 * downloads from /plugins, then builds diretorio_1 at the root, uploads into it, queries,
 * downloads and deletes the files, and finally creates and removes nested directories. showListing
 * reads the same ft and so needs main's setup done first. Steps rely on the remote working
 * directory left by the previous one.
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

/**
 * 
 * Teste automatico para protocolo FTP utilizando a API. Tambem pode servir como
 * exemplo basico de utilizacao da API.
 *
 */
public class FtpTests implements FileTransferConstants {
	/**
	 * Shared handle set in main and used by showListing; it is null until getInstance returns.
	 */
	private static FileTransfer ft = null;

	/**
	 * Stops the whole run at the first failed step, so later steps never act on an incomplete
	 * remote state.
	 */
	private static void fatal(String msg) {
		pln();
		pln("    FATAL: " + msg);
		System.exit(1);
	}

	private static void pln() {
		System.out.println();
	}

	private static void pln(String msg) {
		System.out.println(msg);
	}

	/**
	 * Prints the entries from ft.list(url) with name, size and a type label; list errors propagate
	 * to main's catch.
	 */
	private static void showListing(String url) throws Exception {
		FTFile[] listing = ft.list(url);
		// The label is picked by using getType() as an index: 0 to 3 map to file, dir, link and
		// unknown, and any other value throws ArrayIndexOutOfBoundsException.
		String[] types = new String[] { "file", "dir", "link", "unknown" };

		// When the listing is empty, N/A is printed in place of entries.
		if (listing.length == 0) {
			pln(" => Listagem de arquivos/diretorios     : N/A");
			return;
		}

		for (int i = 0; i < listing.length; i++) {
			// The first row carries the caption, and the following rows are padded with spaces to
			// align under it.
			if (i == 0) {
				System.out.print(" => Listagem de arquivos/diretorios     : "
						+ listing[0].getName());
				System.out
						.print(" (" + listing[0].getSize() + " bytes -");
				System.out.print(" type = " + types[listing[0].getType()]
						+ ")");
				System.out.println();
			} else {
				System.out
						.print("                                          "
								+ listing[i].getName());
				System.out.print(" (" + listing[i].getSize()
						+ " bytes -");
				System.out.print(" type = " + types[listing[i].getType()]
						+ ")");
				System.out.println();
			}
		}
	}

	public static void main(String[] args) {
		String rootUrl = "ftp://127.0.0.1/";
		String arquivo;
		// Parallel arrays matched by index for the multi-file upload; all three must have equal
		// length.
		String[] localPaths = { ".", ".", "." };
		String[] localFiles = { "arq1.txt", "arq2.txt", "arq3.txt" };
		String[] remoteFiles = { "arq1.txt", "arq2.txt", "arq3.txt" };

		pln("CLASSE DE TESTES --- PROTOCOLO FTP");
		pln("==================================");
		pln();
		pln(" => Versao da API                       : "
				+ FileTransfer.getVersion());

		try {
			// PROTOCOL_FTP resolves unqualified through the implemented FileTransferConstants
			// interface.
			ft = FileTransfer.getInstance(PROTOCOL_FTP);
		} catch (UnsupportedProtocolException upe) {
			fatal("O protocolo especificado nao e' suportado!");
		}

		// Login and transfer mode are set on the instance before openConnection, so they are in
		// place when the connection is made.
		ft.setLogin(null, null);
		ft.setOptions(MODE_PASSIVE);

		try {
			// The local files are created up front because the uploads below read them.
			TestFile.createFiles(1000L);
			pln(" => Criacao de arquivos locais          : OK");
		} catch (Exception e) {
			fatal("Erro na criacao dos arquivos locais!");
		}

		try {
			ft.openConnection(rootUrl, null, null);
			pln(" => Abertura de conexao ao host remoto  : OK");
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Impossivel conectar ao host especificado!");
		}

		try {
			pln(" => Mudanca de diretorio remoto         : OK");
			ft.chdir("/plugins");
		} catch (Exception e) {
			fatal("Erro ao navegar em diretorio remoto [" + e.getMessage()
					+ "]!");
		}

		arquivo = "org.sat4j.pb_2.0.3.v20081021.jar";
		try {
			// Fetches the named jar from /plugins into the local working directory.
			ft.download(arquivo, ".", new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo qualquer        : OK");
		} catch (FileTransferException e) {
			fatal("Erro na conexao ao tentar descer arquivo!");
		}

		try {
			pln(" => Mudanca de diretorio remoto         : OK");
			// Back at the root, so diretorio_1 is created there and later "diretorio_1/..." paths
			// resolve.
			ft.chdir("/");
		} catch (Exception e) {
			fatal("Erro ao navegar em diretorio remoto [" + e.getMessage()
					+ "]!");
		}

		try {
			ft.makeDir("diretorio_1");
			pln(" => Criacao de diretorio remoto         : OK");
		} catch (Exception e) {
			fatal("Erro ao criar diretorio remoto [" + e.getMessage()
					+ "]!");
		}

		try {
			// Inside diretorio_1, so the uploads and the size and timestamp queries act on files
			// there.
			ft.chdir("diretorio_1");
			pln(" => Mudanca de diretorio remoto         : OK");
		} catch (Exception e) {
			fatal("Erro ao navegar em diretorio remoto [" + e.getMessage()
					+ "]!");
		}

		try {
			ft.upload(".", ".", "test.txt", "test.txt");
			pln(" => Upload de arquivo                   : OK");
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar subir arquivo!");
		}

		try {
			// Sends arq1.txt, arq2.txt and arq3.txt in one call, pairing the array entries by
			// index.
			ft.upload(".", localPaths, localFiles, remoteFiles);
			pln(" => Upload de multiplos arquivos        : OK");
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar subir multiplos arquivo!");
		}

		try {
			long size = ft.getSize("test.txt");
			pln(" => Tamanho de arquivo remoto           : " + size
					+ " bytes");
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar recuperar tamanho de arquivo!");
		}

		try {
			// The returned Calendar is printed through getTime(), which uses the JVM's default
			// time zone.
			Calendar cal = ft.getTimestamp("test.txt");
			pln(" => Data/hora de arquivo remoto         : "
					+ cal.getTime());
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar recuperar tamanho de arquivo!");
		}

		try {
			// Local copies are removed before the downloads below fetch the remote files back into
			// ".".
			TestFile.removeFiles();
			pln(" => Remocao de arquivos locais          : OK");
		} catch (Exception e) {
			fatal("Erro na remocao dos arquivos locais!");
		}

		try {
			// Returning to the root is why the following operations prefix each name with
			// diretorio_1/.
			ft.chdir("..");
			pln(" => Mudanca de diretorio remoto         : OK");
		} catch (Exception e) {
			fatal("Erro ao navegar em diretorio remoto [" + e.getMessage()
					+ "]!");
		}

		try {
			// All four downloads share one try, so the first exception skips the remaining ones.
			ft.download("diretorio_1/test.txt", ".",
					new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 1               : OK");

			ft.download("diretorio_1/arq1.txt", ".",
					new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 2               : OK");

			ft.download("diretorio_1/arq2.txt", ".",
					new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 3               : OK");

			ft.download("diretorio_1/arq3.txt", ".",
					new FtpFileTransferSwingMonitor());
			pln(" => Download de arquivo 4               : OK");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar descer arquivo!");
		}

		try {
			// A false result only prints FALHA; an exception is what aborts the run.
			boolean result = ft.deleteFile("diretorio_1/test.txt");
			pln(" => Remocao de arquivo remoto 1         : "
					+ (result == true ? "OK" : "FALHA"));

			result = ft.deleteFile("diretorio_1/arq1.txt");
			pln(" => Remocao de arquivo remoto 2         : "
					+ (result == true ? "OK" : "FALHA"));

			result = ft.deleteFile("diretorio_1/arq2.txt");
			pln(" => Remocao de arquivo remoto 3         : "
					+ (result == true ? "OK" : "FALHA"));

			result = ft.deleteFile("diretorio_1/arq3.txt");
			pln(" => Remocao de arquivo remoto 4         : "
					+ (result == true ? "OK" : "FALHA"));
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar remover arquivo!");
		}

		try {
			// Comes after the four deletions, so diretorio_1 is expected to be empty.
			boolean result = ft.removeDir("diretorio_1");
			pln(" => Remocao de diretorio remoto         : "
					+ (result == true ? "OK" : "FALHA"));
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar remover diretorio!");
		}

		try {
			// makeDirs builds the parent and the child in a single call.
			ft.makeDirs("diretorio_1/diretorio_1_1");
			pln(" => Criacao de diretorios remotos       : OK");
		} catch (Exception e) {
			fatal("Erro ao criar diretorios remotos [" + e.getMessage()
					+ "]!");
		}

		try {
			// The inner directory goes first, so the parent is empty when it is removed.
			boolean result = ft.removeDir("diretorio_1/diretorio_1_1");
			pln(" => Remocao de diretorio remoto 1       : "
					+ (result == true ? "OK" : "FALHA"));

			result = ft.removeDir("diretorio_1");
			pln(" => Remocao de diretorio remoto 2       : "
					+ (result == true ? "OK" : "FALHA"));
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		} catch (FileTransferException fte) {
			fatal("Erro na conexao ao tentar remover diretorio!");
		}

		try {
			// Lists the root after cleanup, and the test directories should be gone.
			showListing(".");
		} catch (Exception e) {
			fatal("Erro ao executar listagem de arquivos!");
		}

		try {
			// Only UnsupportedCommandException is handled when the connection is closed.
			ft.closeConnection();
		} catch (UnsupportedCommandException uce) {
			fatal("Comando nao suportado pelo protocolo atual!");
		}
	}
}

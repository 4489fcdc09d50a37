/*
 * Wraps one FTP connection per instance: connect opens the control connection, logs in
 * anonymously, selects passive mode and then gives the instance a new session id taken from a
 * counter shared by all instances. Every later command goes through executar, which turns library
 * failures into ExcecaoTransfArquivos for refused, aborted or local-file errors and into
 * ExcecaoErroConexao for any other exception. upload and download pass a listener that reports
 * progress to the monitor, tagged with the session id.
 */
package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoErroConexao;
import com.fensaro.services.communication.messaging.filetransfer.exception.ExcecaoTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.ftp.InfoArq;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Cliente de transfer&ecirc;ncia de arquivos do CMC: fala FTP com o
 * servi&ccedil;o (login an&ocirc;nimo, modo passivo) e informa o andamento
 * das transfer&ecirc;ncias a um <code>MonitorTransfArquivos</code>.
 * <p>
 * Um comando recusado lan&ccedil;a <code>ExcecaoTransfArquivos</code>; uma
 * conex&atilde;o recusada ou perdida, <code>ExcecaoErroConexao</code>.</p>
 */
public class ClienteTransfArquivos {

	/**
	 * Shared by all instances and changed only under the class lock in connect, so successful
	 * connects get ids 1, 2, 3 and so on.
	 */
	private static long ultimoIdSessao = 0;

	private final FTPClient ftp = new FTPClient();

	/**
	 * Stays 0 until a connect succeeds. The listener reads this field each time it fires, so it
	 * always reports the current session.
	 */
	private long idSessao = 0;

	private interface Comando<T> {
		T executar() throws Exception;
	}

	/**
	 * FileNotFoundException is caught before Exception because, as an IOException, it would
	 * otherwise be reported as a connection error; for example, uploading a missing local file
	 * gives "upload x: arquivo local inacessivel".
	 */
	private <T> T executar(String descricao, Comando<T> comando) throws ExcecaoTransfArquivos {
		try {
			return comando.executar();
		} catch (FTPException e) {
			throw new ExcecaoTransfArquivos(descricao + " recusado (" + e.getCode() + " " + e.getMessage() + ")", e);
		} catch (FTPAbortedException e) {
			throw new ExcecaoTransfArquivos(descricao + " abortado", e);
		} catch (java.io.FileNotFoundException e) {
			throw new ExcecaoTransfArquivos(descricao + ": arquivo local inacessivel (" + e.getMessage() + ")", e);
		} catch (Exception e) {
			throw new ExcecaoErroConexao(descricao + ": erro de conexao (" + e.getMessage() + ")", e);
		}
	}

	/** Listener do ftp4j que repassa o andamento ao monitor. */
	private FTPDataTransferListener listener(final MonitorTransfArquivos monitor, final String arquivo,
			final long tamTotal) {
		return new FTPDataTransferListener() {
			// Running total over the transferred callbacks: chunks of 8192 and then 100 bytes are
			// reported as 8192 and then 8292.
			private long qtdBytes = 0;

			public void started() {
				if (monitor != null)
					monitor.statusTransfArquivo(idSessao, arquivo, tamTotal, 0);
			}

			public void transferred(int length) {
				qtdBytes += length;
				if (monitor != null)
					monitor.statusTransfArquivo(idSessao, arquivo, tamTotal, qtdBytes);
			}

			public void completed() {
			}

			// An abort reaches the monitor as an ordinary error, so the monitor cannot tell the
			// two apart.
			public void aborted() {
				failed();
			}

			public void failed() {
				if (monitor != null)
					monitor.erroOcorridoTransfArquivo(idSessao, arquivo);
			}
		};
	}

	/**
	 * If connect, login or setPassive throws, the half-open connection is closed and idSessao
	 * keeps its old value.
	 */
	public void connect(final Servico servico) throws ExcecaoTransfArquivos {
		try {
			ftp.connect(servico.getHost().getNome(), servico.getPorta());
			ftp.login("anonymous", "anonymous@example.com");
			ftp.setPassive(true);
		} catch (Exception e) {
			disconnect();
			throw new ExcecaoErroConexao("Conexao a '" + servico.toStrLog() + "' recusada (" + e.getMessage() + ")", e);
		}
		// The lock is on the class because the counter is static; a lock on the instance would not
		// exclude other clients.
		synchronized (ClienteTransfArquivos.class) {
			idSessao = ++ultimoIdSessao;
		}
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	/**
	 * Errors are ignored, so this can run on a broken connection, as connect does after a failure,
	 * without throwing.
	 */
	public void disconnect() {
		try {
			if (ftp.isConnected())
				ftp.disconnect(true);
		} catch (Exception e) {
			// a conexao ja esta fechada
		}
	}

	public void cd(final String dir) throws ExcecaoTransfArquivos {
		executar("cd " + dir, () -> {
			ftp.changeDirectory(dir);
			return null;
		});
	}

	public void cdup() throws ExcecaoTransfArquivos {
		executar("cdup", () -> {
			ftp.changeDirectoryUp();
			return null;
		});
	}

	public String getWorkingDir() throws ExcecaoTransfArquivos {
		return executar("pwd", () -> ftp.currentDirectory());
	}

	public void mkdir(final String dir) throws ExcecaoTransfArquivos {
		executar("mkdir " + dir, () -> {
			ftp.createDirectory(dir);
			return null;
		});
	}

	public void rmdir(final String dir) throws ExcecaoTransfArquivos {
		executar("rmdir " + dir, () -> {
			ftp.deleteDirectory(dir);
			return null;
		});
	}

	public void delete(final String arquivo) throws ExcecaoTransfArquivos {
		executar("delete " + arquivo, () -> {
			ftp.deleteFile(arquivo);
			return null;
		});
	}

	public void rename(final String origem, final String destino) throws ExcecaoTransfArquivos {
		executar("rename " + origem, () -> {
			ftp.rename(origem, destino);
			return null;
		});
	}

	/**
	 * @return os arquivos de um diret&oacute;rio, ou o pr&oacute;prio arquivo
	 */
	public InfoArq[] list(final String caminho) throws ExcecaoTransfArquivos {
		FTPFile[] arquivos = executar("list " + caminho, () -> ftp.list(caminho));
		InfoArq[] info = new InfoArq[arquivos.length];
		for (int i = 0; i < arquivos.length; i++)
			info[i] = new InfoArq(arquivos[i].getName(), arquivos[i].getSize(), arquivos[i].getModifiedDate(),
					arquivos[i].getType());
		return info;
	}

	/**
	 * The path must list exactly one entry. A directory holding a single file also passes and
	 * returns that file's size; a directory with 3 files fails with a null cause.
	 */
	public long size(final String arquivo) throws ExcecaoTransfArquivos {
		InfoArq[] info = list(arquivo);
		if (info.length != 1)
			throw new ExcecaoTransfArquivos("Arquivo '" + arquivo + "' nao encontrado", null);
		return info[0].getTamanho();
	}

	public void upload(final String origem, final String destino, final MonitorTransfArquivos monitor)
			throws ExcecaoTransfArquivos {
		final File local = new File(origem);
		executar("upload " + origem, () -> {
			try (InputStream in = new FileInputStream(local)) {
				// The local size is read after the file is opened, and the stream is closed by the
				// try block even when the upload fails.
				ftp.upload(destino, in, 0, 0, listener(monitor, destino, local.length()));
			}
			return null;
		});
	}

	/**
	 * @param destino arquivo local, ou diret&oacute;rio local onde o arquivo
	 *            fica com o seu nome remoto
	 */
	public void download(final String origem, final String destino, final MonitorTransfArquivos monitor)
			throws ExcecaoTransfArquivos {
		File local = new File(destino);
		// Example: destino "/tmp" with origem "pub/a.txt" writes "/tmp/a.txt".
		if (local.isDirectory())
			local = new File(local, new File(origem).getName());
		final File arquivoLocal = local;
		// Runs before the transfer, so a remote path that does not list exactly one entry fails
		// before anything is written locally.
		final long tamTotal = size(origem);
		executar("download " + origem, () -> {
			ftp.download(origem, arquivoLocal, listener(monitor, origem, tamTotal));
			return null;
		});
	}

	/**
	 * Meant to be called while upload or download is running; the transfer then ends with
	 * FTPAbortedException, which executar reports as "... abortado".
	 */
	public void abort() throws ExcecaoTransfArquivos {
		executar("abort", () -> {
			ftp.abortCurrentDataTransfer(true);
			return null;
		});
	}
}

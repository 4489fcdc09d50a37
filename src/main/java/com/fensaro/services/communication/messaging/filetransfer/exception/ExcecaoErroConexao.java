package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * A conex&atilde;o com o servi&ccedil;o foi recusada ou perdida.
 */
public class ExcecaoErroConexao extends ExcecaoTransfArquivos {

	private static final long serialVersionUID = 1L;

	public ExcecaoErroConexao(String msg, Throwable causa) {
		super(msg, causa);
	}
}

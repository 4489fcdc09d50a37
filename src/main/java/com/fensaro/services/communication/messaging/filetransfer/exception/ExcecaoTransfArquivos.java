package com.fensaro.services.communication.messaging.filetransfer.exception;

/**
 * Um comando de transfer&ecirc;ncia de arquivos recusado pelo servi&ccedil;o.
 */
public class ExcecaoTransfArquivos extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcecaoTransfArquivos(String msg, Throwable causa) {
		super(msg, causa);
	}
}

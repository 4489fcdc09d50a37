package com.fensaro.services.communication.messaging.filetransfer.ftp;

import java.util.Date;

/**
 * Um arquivo remoto: nome, tamanho, data e tipo (os tipos de
 * <code>FileTransferConstants</code>: 0 arquivo, 1 diret&oacute;rio, 2 link).
 */
public class InfoArq {

	private final String nome;

	private final long tamanho;

	private final Date data;

	private final int tipo;

	public InfoArq(String nome, long tamanho, Date data, int tipo) {
		this.nome = nome;
		this.tamanho = tamanho;
		this.data = data;
		this.tipo = tipo;
	}

	public String getNome() {
		return nome;
	}

	public long getTamanho() {
		return tamanho;
	}

	public Date getData() {
		return data;
	}

	public int getTipo() {
		return tipo;
	}
}

package com.fensaro.services.communication;

/**
 * Uma m&aacute;quina da rede, identificada pelo seu nome ou endere&ccedil;o.
 */
public class Host {

	private final String nome;

	public Host(String nome) {
		if (nome == null || nome.trim().length() == 0)
			throw new IllegalArgumentException("Host sem nome!");
		this.nome = nome.trim();
	}

	public String getNome() {
		return nome;
	}
}

package com.fensaro.services.communication;

/**
 * Um servi&ccedil;o: um <code>Host</code> e a porta em que ele atende.
 */
public class Servico {

	private final Host host;

	private final int porta;

	public Servico(Host host, String porta) {
		this.host = host;
		this.porta = Integer.parseInt(porta.trim());
		if (this.porta < 1 || this.porta > 65535)
			throw new IllegalArgumentException("Porta invalida: " + porta);
	}

	public Host getHost() {
		return host;
	}

	public int getPorta() {
		return porta;
	}

	public String toStrLog() {
		return host.getNome() + ":" + porta;
	}
}

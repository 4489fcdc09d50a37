package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.messaging.filetransfer.ClienteTransfArquivos;

/**
 * Controlador do servi&ccedil;o de mensagens (CMC): uma &uacute;nica
 * inst&acirc;ncia, que cria os clientes de transfer&ecirc;ncia de arquivos.
 */
public final class ControladorDeMensagens {

	private static ControladorDeMensagens instancia = null;

	private ControladorDeMensagens() {
	}

	/**
	 * @param criar cria o controlador se ele ainda n&atilde;o existir
	 * @return o controlador, ou <code>null</code> se ele n&atilde;o existe e
	 *         <code>criar</code> &eacute; falso
	 */
	public static synchronized ControladorDeMensagens getInstanciaControladorDeMensagens(boolean criar) {
		if (instancia == null && criar)
			instancia = new ControladorDeMensagens();
		return instancia;
	}

	public ClienteTransfArquivos criarClienteTransfArquivos() {
		return new ClienteTransfArquivos();
	}
}

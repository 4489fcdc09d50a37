package com.fensaro.services.communication.messaging.filetransfer;

/**
 * Recebe o andamento das transfer&ecirc;ncias de um <code>ClienteTransfArquivos</code>.
 */
public interface MonitorTransfArquivos {

	public void statusTransfArquivo(long idSessao, String fileName, long tamTotal, long qtdBytes);

	public void erroOcorridoTransfArquivo(long idSessao, String fileName);
}

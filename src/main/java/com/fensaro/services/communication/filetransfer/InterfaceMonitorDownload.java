/*
 * Callback for per-file transfer progress, reported as total and transferred bytes.
 */
package com.fensaro.services.communication.filetransfer;

public interface InterfaceMonitorDownload {

	public void monitorarDownload(FileTransfer ft, String arquivo, long bytesTotal,
			long bytesTransferred);

}

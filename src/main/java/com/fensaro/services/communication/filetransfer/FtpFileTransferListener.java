/*
 * Passes ftp4j data transfer events for one file on to an InterfaceMonitorDownload, always
 * together with the file's total size. Abort and failure are reported as -1 transferred bytes,
 * start as 0, completion as the total, and each chunk as a running sum.
 */
package com.fensaro.services.communication.filetransfer;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

public class FtpFileTransferListener implements FTPDataTransferListener {


	private FileTransfer fileTransfer;

	private String fileName;

	private InterfaceMonitorDownload monitor;

	private long totalBytes;

	/**
	 * Running count that starts from the constructor value and grows with each transferred call.
	 */
	private long transferedBytes;


	public FtpFileTransferListener(FileTransfer fileTransfer,
			InterfaceMonitorDownload monitor, String fileName,
			long totalBytes, long transferedBytes) {
		this.fileTransfer = fileTransfer;
		this.monitor = monitor;
		this.fileName = fileName;
		this.totalBytes = totalBytes;
		this.transferedBytes = transferedBytes;
	}


	public void aborted() {
		monitor.monitorarDownload(fileTransfer, fileName, totalBytes, -1);
	}

	public void completed() {
		monitor.monitorarDownload(fileTransfer, fileName, totalBytes,
				totalBytes);
	}

	public void failed() {
		monitor.monitorarDownload(fileTransfer, fileName, totalBytes, -1);
	}

	public void started() {
		monitor.monitorarDownload(fileTransfer, fileName, totalBytes, 0);
	}

	public void transferred(int length) {
		this.transferedBytes += length;
		monitor.monitorarDownload(fileTransfer, fileName, totalBytes,
				transferedBytes);
	}
}

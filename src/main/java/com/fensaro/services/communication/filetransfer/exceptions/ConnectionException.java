/*
 * Checked exception for connection failures that only passes its message up to
 * FileTransferException, which adds the prefix.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class ConnectionException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public ConnectionException(String msg) {
		super (msg);
	}
	
}

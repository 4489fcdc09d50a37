/*
 * Checked exception for data transfer failures that forwards its message to FileTransferException,
 * where the common prefix is added.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class DataTransferException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public DataTransferException(String msg) {
		super (msg);
	}
	
}

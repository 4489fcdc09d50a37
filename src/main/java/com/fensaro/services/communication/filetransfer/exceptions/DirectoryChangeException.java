/*
 * Checked exception for a failed directory change that only forwards its message to
 * FileTransferException, so callers can catch this case.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class DirectoryChangeException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public DirectoryChangeException(String msg) {
		super (msg);
	}
	
}

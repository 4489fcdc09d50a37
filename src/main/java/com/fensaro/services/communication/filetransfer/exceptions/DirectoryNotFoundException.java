/*
 * Checked exception for a missing directory that passes its message unchanged to
 * FileTransferException, so callers can catch this case on its own.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class DirectoryNotFoundException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public DirectoryNotFoundException(String msg) {
		super (msg);
	}
	
}

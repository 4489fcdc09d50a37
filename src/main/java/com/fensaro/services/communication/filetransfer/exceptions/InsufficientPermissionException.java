/*
 * Checked exception for a denied operation that forwards its message to FileTransferException, so
 * callers can catch this case separately.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class InsufficientPermissionException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public InsufficientPermissionException(String msg) {
		super (msg);
	}
	
}

/*
 * Checked exception for rejected credentials that passes its message unchanged to
 * FileTransferException, so callers can catch it separately.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class CredentialException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public CredentialException(String msg) {
		super (msg);
	}
	
}

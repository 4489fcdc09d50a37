/*
 * Checked exception for an unknown protocol that passes its message to FileTransferException,
 * which prepends the shared prefix.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class UnsupportedProtocolException extends FileTransferException {

	
	private static final long serialVersionUID = -5133980814228694336L;

	public UnsupportedProtocolException(String msg) {
		super (msg);
	}
	
}

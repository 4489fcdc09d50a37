/*
 * Checked exception for a command the other side rejects, forwarding its message to
 * FileTransferException, which adds the prefix.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class UnsupportedCommandException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public UnsupportedCommandException(String msg) {
		super (msg);
	}
	
}

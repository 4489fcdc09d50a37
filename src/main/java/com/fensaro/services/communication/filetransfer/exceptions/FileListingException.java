/*
 * Checked exception for a failed file listing that forwards its message to FileTransferException,
 * which prepends the shared prefix.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class FileListingException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public FileListingException(String msg) {
		super (msg);
	}
	
}

/*
 * Checked exception for a missing file that passes its message up to FileTransferException; it is
 * separate from java.io.FileNotFoundException.
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class FileNotFoundException extends FileTransferException {

	
	private static final long serialVersionUID = -6762040756859983025L;

	public FileNotFoundException(String msg) {
		super (msg);
	}
	
}

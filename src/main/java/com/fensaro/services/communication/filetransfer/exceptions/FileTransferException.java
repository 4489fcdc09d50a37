/*
 * Base checked exception of the package that prefixes every message; e.g. "timeout" becomes
 * "[FTAPI] :: timeout".
 */
package com.fensaro.services.communication.filetransfer.exceptions;

public class FileTransferException extends Exception {

	private static final long serialVersionUID = 7398177369685761524L;

	public FileTransferException(String msg) {
		super("[FTAPI] :: " + msg);
	}

}

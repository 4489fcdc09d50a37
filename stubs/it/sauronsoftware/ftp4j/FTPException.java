package it.sauronsoftware.ftp4j;

/**
 * Stand-in for ftp4j (no registry here serves it), written from the
 * project's calls: a command refused by the server, with its reply code.
 */
public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

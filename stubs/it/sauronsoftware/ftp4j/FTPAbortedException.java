package it.sauronsoftware.ftp4j;

/**
 * Stand-in for ftp4j (no registry here serves it), written from the
 * project's calls: a data transfer stopped by abortCurrentDataTransfer().
 */
public class FTPAbortedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPAbortedException() {
		super("Data transfer aborted");
	}
}

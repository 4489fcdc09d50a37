package it.sauronsoftware.ftp4j;

/**
 * Stand-in for ftp4j (no registry here serves it), written from the
 * project's calls: told of the progress of a data transfer.
 */
public interface FTPDataTransferListener {

	public void started();

	public void transferred(int length);

	public void completed();

	public void aborted();

	public void failed();
}

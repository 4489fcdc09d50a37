package it.sauronsoftware.ftp4j;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for ftp4j (no registry here serves it), written from the
 * project's calls: one entry of a listing, read from Commons Net's FTPFile.
 * Its types are those of FileTransferConstants (0 file, 1 directory, 2 link).
 */
public class FTPFile {

	private final org.apache.commons.net.ftp.FTPFile file;

	public FTPFile(org.apache.commons.net.ftp.FTPFile file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public long getSize() {
		return file.getSize();
	}

	public int getType() {
		return file.getType();
	}

	public Date getModifiedDate() {
		Calendar timestamp = file.getTimestamp();
		return timestamp == null ? null : timestamp.getTime();
	}
}

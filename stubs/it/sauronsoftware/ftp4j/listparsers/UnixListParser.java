package it.sauronsoftware.ftp4j.listparsers;

import it.sauronsoftware.ftp4j.FTPFile;

import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

/**
 * Stand-in for ftp4j (no registry here serves it), written from the
 * project's calls: reads "ls -l" lines with Commons Net's Unix parser.
 */
public class UnixListParser {

	private final UnixFTPEntryParser parser = new UnixFTPEntryParser();

	/**
	 * @return one FTPFile a line, or null where a line is not an "ls -l" line
	 */
	public FTPFile[] parse(String[] lines) {
		FTPFile[] files = new FTPFile[lines.length];
		for (int i = 0; i < lines.length; i++) {
			org.apache.commons.net.ftp.FTPFile file = parser.parseFTPEntry(lines[i]);
			if (file == null)
				return null;
			files[i] = new FTPFile(file);
		}
		return files;
	}
}

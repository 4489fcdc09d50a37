package com.fensaro.services.communication.filetransfer.tests;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class TestFile {
	/**
	 * expectedSize is in KiB. Each file gets its own name and CRLF, then 64-byte blocks until at
	 * least expectedSize × 1024 bytes are written. For example, 1000 gives 16,000 blocks. Zero or
	 * a negative size writes only the name line.
	 */
	protected static void createFiles(long expectedSize) throws Exception {
		BufferedOutputStream dos = null;
		File f1 = new File("arq1.txt");
		File f2 = new File("arq2.txt");
		File f3 = new File("arq3.txt");
		File f4 = new File("test.txt");
		long n = 0;

		try {
			// Leftovers from an earlier run are removed first. The results are ignored, so files
			// that are missing are fine.
			f1.delete();
			f2.delete();
			f3.delete();
			f4.delete();

			dos = new BufferedOutputStream(new FileOutputStream(f1));

			// Gravando localmente a primeira linha da massa de dados.
			dos.write(f1.getName().getBytes());
			dos.write('\r');
			dos.write('\n');

			// Gravando a massa de dados
			while (n < (expectedSize * 1024)) {
				dos.write("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ'1234567890-=\"!@#$%&*()_+/? ".getBytes());
				n += 64;
			}
			dos.flush();
			dos.close();

			n = 0;

			dos = new BufferedOutputStream(new FileOutputStream(f2));

			// Gravando localmente a primeira linha da massa de dados.
			dos.write(f2.getName().getBytes());
			dos.write('\r');
			dos.write('\n');

			// Gravando a massa de dados
			while (n < (expectedSize * 1024)) {
				dos.write("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ'1234567890-=\"!@#$%&*()_+/? ".getBytes());
				n += 64;
			}
			dos.flush();
			dos.close();

			n = 0;

			dos = new BufferedOutputStream(new FileOutputStream(f3));

			// Gravando localmente a primeira linha da massa de dados.
			dos.write(f3.getName().getBytes());
			dos.write('\r');
			dos.write('\n');

			// Gravando a massa de dados
			while (n < (expectedSize * 1024)) {
				dos.write("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ'1234567890-=\"!@#$%&*()_+/? ".getBytes());
				n += 64;
			}
			dos.flush();
			dos.close();

			n = 0;

			dos = new BufferedOutputStream(new FileOutputStream(f4));

			// Gravando localmente a primeira linha da massa de dados.
			dos.write(f4.getName().getBytes());
			dos.write('\r');
			dos.write('\n');

			// Gravando a massa de dados
			while (n < (expectedSize * 1024)) {
				dos.write("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ'1234567890-=\"!@#$%&*()_+/? ".getBytes());
				n += 64;
			}
			dos.flush();
			dos.close();
		}
		catch (Exception e) {
			// On any failure all four files are removed so no partial set remains. Only the
			// message of the cause is kept.
			f1.delete();
			f2.delete();
			f3.delete();
			f4.delete();

			throw new Exception("Couldn't create file (DETAIL = '" + e.getMessage() + "').");
		}

		// Fixando a data dos arquivos em um valor conhecido.
		Calendar cal = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the stamp is exact in local time.
		cal.clear();
		cal.set(1978, Calendar.DECEMBER, 6, 12, 0);
		// This is outside the try, and the boolean results are ignored.
		f1.setLastModified(cal.getTimeInMillis());
		f2.setLastModified(cal.getTimeInMillis());
		f3.setLastModified(cal.getTimeInMillis());
		f4.setLastModified(cal.getTimeInMillis());
	}

	protected static void removeFiles() throws Exception {
		File f1 = new File("arq1.txt");
		File f2 = new File("arq2.txt");
		File f3 = new File("arq3.txt");
		File f4 = new File("test.txt");

		// delete() returns false rather than throwing for a missing file, so absent files never
		// reach this catch.
		try {
			f1.delete();
			f2.delete();
			f3.delete();
			f4.delete();
		}
		catch (Exception e) {
			throw new Exception("Couldn't remove file (DETAIL = '" + e.getMessage() + "').");
		}
	}
}

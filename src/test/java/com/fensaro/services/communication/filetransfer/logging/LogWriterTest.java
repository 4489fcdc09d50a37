/*
 * Checks LogWriter's rolling with a 200-byte limit: writes past the limit move the log aside, and
 * a background ThreadCompressaoLog zips it as <base>_log0.zip. Each test polls until the zip
 * exists and <base>_log.tmp is gone before reading the files. The second test rolls twice with a
 * count of 2 and expects exactly two zips.
 */
package com.fensaro.services.communication.filetransfer.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LogWriter rolls the log at its size limit and zips the old one, in a thread that lets the JVM end. */
class LogWriterTest {

	@TempDir
	Path dir;

	@Test
	void rollsAtItsLimitAndZipsTheOldLog() throws Exception {
		String base = dir.resolve("roll").toString();
		LogWriter writer = new LogWriter(base, 200, 3);
		for (int i = 0; i < 7; i++)
			writer.println("line " + i + " " + "x".repeat(30));
		File zip = new File(base + "_log0.zip");
		// The loop polls at most 100 times at 50 ms, about five seconds, before the assertions run
		// anyway.
		for (int i = 0; i < 100 && (!zip.exists() || new File(base + "_log.tmp").exists()); i++)
			Thread.sleep(50);

		String current = Files.readString(Path.of(base + ".log"));
		assertTrue(current.contains("line 6"));
		assertFalse(current.contains("line 0"));
		try (ZipFile zipped = new ZipFile(zip)) {
			ZipEntry entry = zipped.entries().nextElement();
			assertTrue(entry.getName().startsWith(base + "_log_"));
			String old = new String(zipped.getInputStream(entry).readAllBytes());
			assertTrue(old.contains("line 0") && old.contains("line 5"));
		}
		// Every compression thread must be a daemon, so a pending zip cannot keep the JVM running.
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread instanceof LogWriter.ThreadCompressaoLog).allMatch(Thread::isDaemon));
	}

	@Test
	void keepsTwoRolledLogsWhenToldTwo() throws Exception {
		String base = dir.resolve("two").toString();
		LogWriter writer = new LogWriter(base, 200, 2);
		for (int roll = 0; roll < 2; roll++) {
			for (int i = 0; i < 5; i++)
				writer.println("roll " + roll + " " + "x".repeat(40));
			for (int i = 0; i < 100 && (!new File(base + "_log0.zip").exists() || new File(base + "_log.tmp").exists()); i++)
				Thread.sleep(50);
		}
		// Counts the rolled zips whose names start with two_log and end in .zip.
		assertEquals(2, dir.toFile().list((folder, name) -> name.startsWith("two_log") && name.endsWith(".zip")).length);
	}
}

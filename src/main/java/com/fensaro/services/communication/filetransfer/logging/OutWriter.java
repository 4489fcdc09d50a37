/*
 * Lazily created shared PrintWriter over System.out that flushes automatically on every println.
 */
package com.fensaro.services.communication.filetransfer.logging;

import java.io.PrintWriter;

public class OutWriter extends PrintWriter {

	private static OutWriter writer = null;

	private OutWriter () {
		super(System.out, true);
	}

	public static OutWriter getInstance () {
		if (writer == null) {
			writer = new OutWriter();
		}
		return writer;
	}
}

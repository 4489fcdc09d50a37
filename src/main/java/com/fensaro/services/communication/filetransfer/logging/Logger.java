/*
 * Static logging front end. println drops a message when output is off, when its severity is below
 * logLevel, or when its severity is unknown. Otherwise doLogging writes it either to the console
 * writer or to the rolling file writer. init chooses and creates the destination. setOutput only
 * changes the flag, so the matching init must have run first.
 */
package com.fensaro.services.communication.filetransfer.logging;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class Logger {
	public static final int SAIDA_OFF = 0;
	public static final int SAIDA_ARQUIVO = 1;
	public static final int SAIDA_CONSOLE = 2;

	public static final int LOG_LEVEL_INFO = 0;
	public static final int LOG_LEVEL_WARN = 1;
	public static final int LOG_LEVEL_ERROR = 2;
	
	public static int output = SAIDA_OFF;
	/**
	 * Minimum severity that is written; the default lets only errors through.
	 */
	public static int logLevel = LOG_LEVEL_ERROR;

	private static LogWriter logWriter;
	private static OutWriter outWriter;
	private static DateFormat dateFormatter = null;
	
	static 
	{
		dateFormatter = DateFormat.getDateTimeInstance(
			DateFormat.DEFAULT, DateFormat.DEFAULT);
		
		dateFormatter.setTimeZone(TimeZone.getDefault());
	}

	
	private static final synchronized void doLogging(Object msg) {
	
		String dataFormatada = dateFormatter.format(new Date());

		PrintWriter writer = null;

		// Any output other than console goes to logWriter; SAIDA_OFF never reaches this point
		// because println returns first.
		if (output == SAIDA_CONSOLE) {
			writer = outWriter;
		} else {
			writer = logWriter;
		}
		
		// Strings get a timestamp prefix, while a Throwable is written as its stack trace without
		// one.
		if (msg instanceof String) {
			writer.println("[" + dataFormatada +"] " + msg);
		}
		else if (msg instanceof Throwable) {
			((Throwable)msg).printStackTrace(writer);
			
		}

		writer.flush();
	}
	
	public static void init(String pkg) throws Exception {

		output = SAIDA_CONSOLE;
		outWriter = OutWriter.getInstance();	
	}

	public static void init(String fileName, String pkg) throws Exception {
		
		output = SAIDA_ARQUIVO;
		// Rolls the file at 10 MB (10485760 bytes) and keeps up to 100 archives, numbered 000 to
		// 099.
		logWriter = new LogWriter(fileName, 1024L * 1024L * 10L, 100);		
	}

	public static final synchronized void println(int severidade, String msg) {

		if (output == SAIDA_OFF) return;
		
		// Example: with logLevel WARN, INFO (0) returns here while WARN and ERROR pass; any other
		// severity value is dropped.
		switch (severidade) {
			case LOG_LEVEL_INFO:
				if (logLevel > LOG_LEVEL_INFO) return;
				break;
			case LOG_LEVEL_WARN:
				if (logLevel > LOG_LEVEL_WARN) return;
				break;
			case LOG_LEVEL_ERROR:
				if (logLevel > LOG_LEVEL_ERROR) return;
				break;
			default:
				return;
		}
		
		doLogging(msg);
	}
	
	public static final synchronized void println(int severidade, Throwable e)
	{
		if (output == SAIDA_OFF) return;

		switch (severidade) {
			case LOG_LEVEL_INFO:
				if (logLevel > LOG_LEVEL_INFO) return;
				break;
			case LOG_LEVEL_WARN:
				if (logLevel > LOG_LEVEL_WARN) return;
				break;
			case LOG_LEVEL_ERROR:
				if (logLevel > LOG_LEVEL_ERROR) return;
				break;
			default:
				return;
		}
			
		doLogging(e);
	}
	
	public static void setOutput(int out) {

		if (out == SAIDA_ARQUIVO) {
			output = SAIDA_ARQUIVO;
		} else if (out == SAIDA_CONSOLE) {
			output = SAIDA_CONSOLE;
		} else {
			output = SAIDA_OFF;
		}
	}

	/**
	 * Any unrecognized level becomes ERROR, the most restrictive setting.
	 */
	public static void setLevel(int level) {
	
		if (level == LOG_LEVEL_INFO) {
			logLevel = LOG_LEVEL_INFO;
		} else if (level == LOG_LEVEL_WARN) {
			logLevel = LOG_LEVEL_WARN;
		} else {
			logLevel = LOG_LEVEL_ERROR;
		}
	}

}

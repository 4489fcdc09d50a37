/*
 * A java.io.FileOutputStream that keeps a running total of the bytes written and logs it at info
 * level through the package Logger before every bulk write.
 */
package com.fensaro.services.communication.filetransfer.io;

import com.fensaro.services.communication.filetransfer.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;



public class FileOutputStream extends java.io.FileOutputStream{

	
	private long totalWritten = 0;
	
	private void log(int severity, String logMsg) { 		
		Logger.println(severity, logMsg);
	}


	public FileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}
	
    public void write(byte b[]) throws IOException{
    	log(Logger.LOG_LEVEL_INFO, "FileOutputStream::write() -> Saving bytes to file...");
    	write(b, 0, b.length);
    }
    
    public void write(byte b[], int off, int len) throws IOException{
    	// The total grows by the requested len before super.write runs, so it counts bytes that
    	// were asked for, including those of a write that then throws.
    	totalWritten += len;
    	log(Logger.LOG_LEVEL_INFO, "FileOutputStream::write() -> Bytes saved to file: " + totalWritten + "...");
    	super.write(b, off, len);
    }
	
}

/*
 * A java.io.FileInputStream that keeps a running count of the bytes read and logs that total at
 * info level through the package Logger after every bulk read.
 */
package com.fensaro.services.communication.filetransfer.io;

import com.fensaro.services.communication.filetransfer.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;


public class FileInputStream extends java.io.FileInputStream{

	private long totalRead = 0;
	
	private void log(int severity, String logMsg) { 		
		Logger.println(severity, logMsg);
	}
	
	public FileInputStream(File file) throws FileNotFoundException {
		super(file);
	}

    /**
     * Logs a start line and then delegates to the three-argument read, which does the counting and
     * logs the new total.
     */
    public int read(byte[] b) throws IOException {
    	log(Logger.LOG_LEVEL_INFO, "FileInputStream::read() -> Reading from file...");
    	return read(b, 0, b.length);
    }
    
    public int read(byte b[], int off, int len) throws IOException{
    	int readBytes = super.read(b, off, len);
    	// Only positive results are added, so -1 at end of stream and a read of 0 bytes leave the
    	// total unchanged.
    	if (readBytes > 0){
    		totalRead += readBytes;
    	}
    	
    	log(Logger.LOG_LEVEL_INFO, "FileInputStream::read() -> Bytes read from file: " + totalRead + "...");
    	return readBytes; 
    }
	
}

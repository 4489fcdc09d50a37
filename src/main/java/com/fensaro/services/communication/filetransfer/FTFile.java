package com.fensaro.services.communication.filetransfer;

import java.util.Calendar;

/**
 * Um arquivo de uma listagem remota: nome, tamanho, tipo (FILE_TYPE,
 * DIRECTORY_TYPE, SYMBOLIC_LINK_TYPE ou UNKNOWN_TYPE) e data/hora.
 */
public class FTFile implements FileTransferConstants {

	private String name = "";

	private long size = 0;

	private int type = UNKNOWN_TYPE;

	private Calendar timestamp = null;


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}
}

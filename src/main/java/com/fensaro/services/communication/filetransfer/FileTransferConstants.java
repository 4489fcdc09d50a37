/*
 * Shared constants: version parts joined by FileTransfer.getVersion, protocol ids accepted by
 * FileTransfer.getInstance, single-bit option flags for setOptions, and file type codes.
 */
package com.fensaro.services.communication.filetransfer;

public interface FileTransferConstants {

	public static final String VERSION_MAJOR = "01";

	public static final String VERSION_MINOR = "00";

	public static final String VERSION_REVISION = "03";

	public static final int PROTOCOL_FTP = 1;

	public static final int PROTOCOL_HTTP = 2;

	public static final int PROTOCOL_HTTPS = 3;

	public static final int PROTOCOL_SFTP = 4;

	public static final int PROTOCOL_CMC = 5;

	/**
	 * Each option is a distinct bit, so several can be ORed into one options value.
	 */
	public static final int MODE_ACTIVE = 0x0001;

	public static final int MODE_PASSIVE = 0x0002;

	public static final int IMPLICIT_SSL = 0x0004;

	public static final int EXPLICIT_SSL = 0x0008;

	public static final int CHDIR_INCREMENTAL = 0x0010;

	public static final int FORCED_IP_ADDRESS = 0x0020;

	/**
	 * Type codes are plain values, not bits.
	 */
	public static final int FILE_TYPE = 0x0000;

	public static final int DIRECTORY_TYPE = 0x0001;

	public static final int SYMBOLIC_LINK_TYPE = 0x0002;

	public static final int UNKNOWN_TYPE = 0x0003;
}

/*
 * Reads the server version from login acknowledgement bytes, or holds "DBLIB" when built without
 * bytes.
 */
package com.zallevia.jsql;

/**
 * ServerVersion to handle version information
 */
public final class ServerVersion implements Marker {
	public String	version;
	public int		signature	= DBComms.TOKEN_LOGINACK;
	public int		versionCode;

	
	public ServerVersion(byte bytes[]) {
		parseVersion(bytes);
	}

	/**
	 * Default for dblib
	 */
	
	public ServerVersion(){
		this.version = "DBLIB";
	}
	
	private void parseVersion(byte bytes[]){
		int readPos = 0;
		readPos += 5;

		byte majorV = bytes[1];
		byte minorV = bytes[2];

		// A major byte above 7 is the code itself; otherwise major 7, minor 2 gives 7*16+2 = 114.
		if (majorV > 7) {
			this.versionCode = majorV;
		}
		else
			this.versionCode = majorV * 0x10 + minorV;

		int lblSize = bytes[readPos++];
		if (this.versionCode >= 112)
			lblSize *=2;
		readPos += lblSize;

		byte mainVersion = bytes[readPos++];
		byte subVersion = bytes[readPos++];
		byte buildHi = bytes[readPos++];
		byte buildLo = bytes[readPos++];
		// Masking the low byte keeps it 0..255, so hi 1, lo -1 gives 256+255 = 511.
		int build = 0xFF & buildLo;
		build = buildHi * 0x100 + build;
		readPos += 4;

		if (this.versionCode >= 112)
			this.version = (mainVersion + "." + subVersion + "." + build);
		else
			this.version = "6.0";
		
	}

}

/*
 * Declares native zip extraction and map-file methods, backed by the OAMDL library loaded at class
 * initialization.
 */
package com.torsaria.oamdl;

public class ZipProcessor {
	static {
		System.loadLibrary("OAMDL");
	}
	
	public static native boolean extractZipToPath(String zipPath, String destPath);
	
	public static native boolean fixMapFile(String mapFilePath);
}

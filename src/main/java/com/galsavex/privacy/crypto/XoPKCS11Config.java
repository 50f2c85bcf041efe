/*
 * Holds the PKCS#11 settings taken from three positional arguments: config, PIN and library path.
 */
package com.galsavex.privacy.crypto;

public class XoPKCS11Config {
	public String pin;
	public String libraryPath;
	public String config;
	
	public static XoPKCS11Config parseArgs(String[] args) {
		XoPKCS11Config c = new XoPKCS11Config();
        c.config = args[0];
        c.pin = args[1];
		c.libraryPath = args[2];
		return c;
	}
}

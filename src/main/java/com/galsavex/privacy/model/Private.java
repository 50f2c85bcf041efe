/*
 * Public-field holder for private key data, filled by Jackson in XoKeyPair.
 */
package com.galsavex.privacy.model;

public class Private {
	public String algorithm;
	public String format;
	public String encoded;
	public boolean destroyed;
	public int keyID;
}

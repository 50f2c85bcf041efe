/*
 * Public-field holder for public key data, filled by Jackson in XoKeyPair.
 */
package com.galsavex.privacy.model;

public class Public {
	public String algorithm;
	public String encoded;
	public String format;
	public int publicExponent;
	public int modulus;
	public String params;
	public int keyID;
}

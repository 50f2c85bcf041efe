/*
 * Names where a key lives by provider, store type and alias; getStoreId joins the first two as
 * provider|type, the form of the key stores' ids.
 */
package com.galsavex.privacy.crypto;

public class KeyInfo {

	private String keyStoreProvider;
	private String keyStoreType;
	String alias;

	public KeyInfo (String provider, String storeType, String keyAlias) 
	{
		keyStoreProvider = provider;
		keyStoreType = storeType;
		alias = keyAlias;
	}
	
	/**
	 * Reads provider, type, alias in that order; fewer than three elements throws
	 * ArrayIndexOutOfBoundsException.
	 */
	KeyInfo (String [] arg) 
	{
		keyStoreProvider = arg[0];
		keyStoreType = arg[1];
		alias = arg[2];
	}
	
	public String getProvider() {
		return keyStoreProvider;
	}
	
	public String getType() {
		return keyStoreType;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getStoreId() {
		return keyStoreProvider+"|"+keyStoreType;
	}
	
}

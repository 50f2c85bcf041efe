/*
 * Key-generation request settings: algorithm (RSA by default), key length (2048 by default), an
 * optional keystore id, and a private and a public key id. Each key id comes from a separate
 * CryptoUtils.generateKeyId call when the object is built. The session id accessors are overridden
 * to use this class's own field.
 */
package com.galsavex.privacy.model;

import com.galsavex.privacy.crypto.CryptoUtils;
import com.galsavex.privacy.ui.SessionLog;

public class KeyConfig extends EKMARequest {
	private int klength = 2048;
	private String algorithm = "RSA"; // todo support EC as well
	private String keyStoreId =null;
	/**
	 * This field hides the base class session id, so getSessionId returns null here until
	 * setSessionId is called, not "_DEFAULT_".
	 */
	private String sessionId;

	/**
	 * The id arrays are stored and returned as the same array objects, so a caller that changes a
	 * returned array changes this config.
	 */
	private byte privateKeyId[] = CryptoUtils.generateKeyId();
	private byte publicKeyId[] = CryptoUtils.generateKeyId();

	/**
	 * Unboxing a null Integer here throws NullPointerException.
	 */
	public void setKeyLength(Integer l) {
		klength = l;
	}

	public byte[] getPublicKeyId() {
		return publicKeyId;
	}

	public byte[] getPrivateKeyId() {
		return privateKeyId;
	}

	public void setPublicKeyId(byte id[]) {
		publicKeyId = id;
	}

	public void setPrivateKeyId(byte id[]) {
		privateKeyId = id;
	}


	public int getKeyLength() {
		return klength;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getKeyStoreId() {
		return keyStoreId;
	}

	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(String s) {
		sessionId = s;
	}
	@Override
	public SessionLog.OPERATION getOperation() {
		return SessionLog.OPERATION.KEYGEN;
	}
}

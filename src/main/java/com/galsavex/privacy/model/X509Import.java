/*
 * Import request for the IMPORT operation. It carries a PEM certificate, a chain array, an alias,
 * an optional raw private key, a key id and a target keystore id. Every accessor stores and
 * returns values exactly as given, with no trimming or checks, and the chain array is shared with
 * the caller rather than copied.
 */
package com.galsavex.privacy.model;

import com.galsavex.privacy.ui.SessionLog;

// non-pkcs12 submission of X509 certs, their chain and non-gpg keys
public class X509Import extends EKMARequest {

	private String x509Pem = null;
	private String keyStoreId = null;

	private String alias;

	// string of the entire chain
	private String chain[];

	// raw private key to import
	private String extPrivateKey;
	private String keyId;

	public String getKeyStoreId() {
		return keyStoreId;
	}

	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}

	public String getX509Pem() {
		return x509Pem;
	}

	public void setX509Pem(String x509Pem) {
		this.x509Pem = x509Pem;
	}

	public String[] getX509Chain() {
		return chain;
	}

	/**
	 * Sets only the chain; the single-certificate field keeps its value even though the parameter
	 * is named x509Pem.
	 */
	public void setX509Chain(String x509Pem[]) {
		chain = x509Pem;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getExtPrivateKey() {
		return extPrivateKey;
	}

	public void setExtPrivateKey(String extPrivateKey) {
		this.extPrivateKey = extPrivateKey;
	}

	@Override
	public SessionLog.OPERATION getOperation() {
		return SessionLog.OPERATION.IMPORT;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyId() {
		return this.keyId;
	}
}

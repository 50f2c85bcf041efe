/*
 * Key-exchange request model holding a client key, iv, wrapped key and payload as strings, plus a
 * KeyConfig. Each string setter, each fluent method and the String constructor pass the value
 * through trimIt. Stored strings are therefore trimmed with line breaks removed, and null is
 * stored as "". equals and hashCode compare the five data fields only, not the session or
 * transaction ids.
 */
package com.galsavex.privacy.model;

import com.galsavex.privacy.ui.SessionLog;

import java.util.Objects;

public class KEX extends EKMARequest {
	private String clientKeyB64 = null;

	/**
	 * Only this constructor creates a KeyConfig; the String constructor leaves keyConfig null.
	 */
	public KEX() {
		keyConfig = new KeyConfig();
	}
	
	private String trimIt(String s) {
		// Trims the outer whitespace, then deletes every run of CR or LF characters inside. For
		// example " ab\r\ncd \n" becomes "ab\r\ncd" and then "abcd"; spaces inside the value are
		// kept.
		return s == null ? "" : s.trim().replaceAll("[\\r\\n]+", "");
	}

	public KEX(String clientKeyB64) {
		this.clientKeyB64 = trimIt(clientKeyB64);
	}

	public String getClientKeyB64() {
		return clientKeyB64;
	}

	public void setClientKeyB64(String clientKeyB64) {
		this.clientKeyB64 = trimIt(clientKeyB64);
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = trimIt(iv);
	}

	public String getWrappedKey() {
		return wrappedKey;
	}

	public void setWrappedKey(String wrappedKey) {
		this.wrappedKey = trimIt(wrappedKey);
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = trimIt(payload);
	}

	public KeyConfig getKeyConfig() {
		return keyConfig;
	}

	public void setKeyConfig(KeyConfig keyConfig) {
		this.keyConfig = keyConfig;
	}

	/**
	 * These chaining variants apply the same trimming as the setters and return this instance.
	 */
	public KEX clientKeyB64(String clientKeyB64) {
		this.clientKeyB64 = trimIt(clientKeyB64);
		return this;
	}

	public KEX iv(String iv) {
		this.iv = trimIt(iv);
		return this;
	}

	public KEX wrappedKey(String wrappedKey) {
		this.wrappedKey = trimIt(wrappedKey);
		return this;
	}

	public KEX payload(String payload) {
		this.payload = trimIt(payload);
		return this;
	}

	public KEX keyConfig(KeyConfig keyConfig) {
		this.keyConfig = keyConfig;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof KEX)) {
			return false;
		}
		KEX kEX = (KEX) o;
		return Objects.equals(clientKeyB64, kEX.clientKeyB64) && Objects.equals(iv, kEX.iv)
				&& Objects.equals(wrappedKey, kEX.wrappedKey) && Objects.equals(payload, kEX.payload)
				&& Objects.equals(keyConfig, kEX.keyConfig);
	}

	@Override
	public int hashCode() {
		return Objects.hash(clientKeyB64, iv, wrappedKey, payload, keyConfig);
	}

	@Override
	public String toString() {
		return "{" + " clientKeyB64='" + getClientKeyB64() + "'" + ", iv='" + getIv() + "'" + ", wrappedKey='"
				+ getWrappedKey() + "'" + ", payload='" + getPayload() + "'" + ", keyConfig='" + getKeyConfig() + "'"
				+ "}";
	}

	/**
	 * These field initializers run before any constructor body, even though they are declared
	 * below the methods, so the KeyConfig set by the no-arg constructor is not overwritten with
	 * null.
	 */
	private String iv = null;
	private String wrappedKey = null;
	private String payload = null;
	private KeyConfig keyConfig = null;

	@Override
	public SessionLog.OPERATION getOperation() {
		return SessionLog.OPERATION.KEX;
	}

}

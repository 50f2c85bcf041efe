package com.galsavex.privacy.crypto;

import java.security.SecureRandom;

public class CryptoUtils {
	private static final int KEY_ID_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A fresh random key id (CKA_ID) of 16 bytes.
	 */
	public static byte[] generateKeyId() {
		byte[] id = new byte[KEY_ID_LENGTH];
		random.nextBytes(id);
		return id;
	}
}

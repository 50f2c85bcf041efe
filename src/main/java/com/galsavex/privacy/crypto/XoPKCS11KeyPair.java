package com.galsavex.privacy.crypto;

import java.security.interfaces.RSAPublicKey;

/**
 * Token object handles of a generated key pair, with the public key read back from the token.
 */
public class XoPKCS11KeyPair {
	public long publicHandle;
	public long privateHandle;
	public RSAPublicKey publicKey;
}

/*
 * Copies a KeyPair into public fields that Jackson writes under the names public and private. Each
 * side records the algorithm, format, encoded bytes and a key id supplied by the caller; the
 * public side adds the RSA modulus and exponent, and the private side its destroyed flag.
 */
package com.galsavex.privacy.crypto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Data transfer object for KeyPair serialization
 *
 */
public class KeyPairDTO
{
    @JsonProperty("public")
    public Public publicKey;
    @JsonProperty("private")
    public Private privateKey;

    public KeyPairDTO(KeyPair keyPair, byte [] publicKeyId, byte [] privateKeyId)
    {
        publicKey = new Public(keyPair.getPublic(), publicKeyId);
        privateKey = new Private(keyPair.getPrivate(), privateKeyId);
    }
    
    public static class PkiKey
    {
        public String algorithm;
        public String format;
        public byte[] encoded;
        public byte[] keyID;
    }

    public static class Public extends PkiKey
    {
        public BigInteger modulus;
        public int publicExponent;
        public String params;

        public Public(PublicKey publicKey, byte[] kid)
        {
            algorithm = publicKey.getAlgorithm();
            format = publicKey.getFormat();
            encoded = publicKey.getEncoded();
            // Only RSA keys fill these; other algorithms leave modulus null and publicExponent
            // zero.
            if (publicKey instanceof RSAPublicKey) {
                modulus = ((RSAPublicKey) publicKey).getModulus();
                // intValue keeps the low 32 bits, enough for a common exponent such as 65537.
                publicExponent = ((RSAPublicKey) publicKey).getPublicExponent().intValue();
            }
            keyID = kid;
        }
    } 

    public static class Private extends PkiKey
    {
        public boolean destroyed;

        public Private(PrivateKey privateKey, byte[] kid)
        {
            algorithm = privateKey.getAlgorithm();
            format = privateKey.getFormat();
            // getEncoded returns null for a key that does not support encoding, so encoded may be
            // null.
            encoded = privateKey.getEncoded();
            destroyed = privateKey.isDestroyed();
            keyID = kid;
        }   
    }
}

/*
 * Signing contract extending InkSigner: it signs byte input, produces PKCS#7 signatures, and
 * exposes key info, certificate and algorithm as strings.
 */
package com.renridex.cryptoimpl;

import com.renridex.crypto.InkSigner;
import com.renridex.exception.ink.InkException;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface Signer extends InkSigner {

    /**
     * The algorithm is named per call; key store, certificate and I/O errors surface as checked
     * exceptions.
     */
    String sign(byte[] input, String sigAlgo) throws InkException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;

    String pkcs7Sign(byte[] input) throws InkException;

    String getKeyInfo() throws InkException;

    String getX509Certificate() throws InkException;

    String getSignatureAlgo() throws InkException;
}

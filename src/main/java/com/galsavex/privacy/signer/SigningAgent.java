/*
 * Factory that builds an XoSigner from a key id, session id and signature algorithm, and wraps any
 * construction failure in an InkCryptoException that carries the cause's message.
 */
package com.galsavex.privacy.signer;

import com.renridex.cryptoimpl.Signer;
import com.renridex.exception.ink.InkCryptoException;
import com.renridex.exception.ink.InkException;
import com.galsavex.privacy.crypto.XoSigner;

public class SigningAgent {
    public static Signer getSigner(String keyId, String sessionId, String signatureAlgo) throws InkException {
        Signer signer = null;

        try {
            signer = new XoSigner(keyId, sessionId, signatureAlgo);
        } catch (Exception e) {
            throw new InkCryptoException(InkCryptoException.INTERNAL_ERROR, "Error geting private key: " + e.getMessage(), e);
        }

        return signer;
    }
}

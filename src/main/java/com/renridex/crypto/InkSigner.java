/*
 * Exposes a signer's DN, which may fail with InkException.
 */
package com.renridex.crypto;

import com.renridex.exception.ink.InkException;

public interface InkSigner {

    String getDn() throws InkException;
}

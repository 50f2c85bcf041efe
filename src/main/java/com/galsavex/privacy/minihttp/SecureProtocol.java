package com.galsavex.privacy.minihttp;

/**
 * SSLContext protocol names.
 */
public enum SecureProtocol {
    TLS
}

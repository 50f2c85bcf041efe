package com.galsavex.privacy.minihttp;

/**
 * Key store formats the server certificate can come in.
 */
public enum KeyStoreType {
    PKCS12
}

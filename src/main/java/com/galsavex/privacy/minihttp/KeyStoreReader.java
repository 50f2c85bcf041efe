package com.galsavex.privacy.minihttp;

import java.io.File;
import java.security.KeyStore;

/**
 * Reads the server's key store: the embedded certificate file, or a newer certificate for the same
 * key that RemoteCertResolver chooses.
 */
public class KeyStoreReader {

    private final KeyStoreType type;
    private final File file;
    private final String storePass;
    private final String keyPass;

    public KeyStoreReader(KeyStoreType type, File file, String storePass, String keyPass) {
        this.type = type;
        this.file = file;
        this.storePass = storePass;
        this.keyPass = keyPass;
    }

    public KeyStore getKeyStore() {
        KeyStore ks = RemoteCertResolver.resolve(file, storePass, keyPass);
        if (ks == null) {
            throw new IllegalStateException("Cannot load " + type + " key store " + file);
        }
        return ks;
    }

    public char[] getKeyPass() {
        return keyPass.toCharArray();
    }
}

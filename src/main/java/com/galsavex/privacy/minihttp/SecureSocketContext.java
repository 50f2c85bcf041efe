/*
 * Builds a new server-side SSLContext on each call. The reader's key store and key password go
 * into a KeyManagerFactory of the platform's default algorithm, and the context is made for the
 * protocol's enum name.
 */
package com.galsavex.privacy.minihttp;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The SSLContext that serves the key store a KeyStoreReader reads.
 */
public class SecureSocketContext {

    private final KeyStoreReader reader;
    private final SecureProtocol protocol;

    public SecureSocketContext(KeyStoreReader reader, SecureProtocol protocol) {
        this.reader = reader;
        this.protocol = protocol;
    }

    public SSLContext getContext() throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(reader.getKeyStore(), reader.getKeyPass());
        SSLContext context = SSLContext.getInstance(protocol.name());
        // Null trust managers and a null random make SSLContext use its defaults; only the key
        // managers come from the reader.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}

/*
 * Caches the SSLContext that a SecureSocketContext builds, so the key store is read and the
 * context set up only on the first getContext call, and later calls reuse it. getCipherSuites
 * builds the context too when there is none yet.
 */
package com.galsavex.privacy.minihttp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The server certificate of MiniHttpServer. Its SSLContext is built once, on first use.
 */
public class Certificate {

    private final SecureSocketContext secureContext;
    private SSLContext context;

    public Certificate(SecureSocketContext secureContext) {
        this.secureContext = secureContext;
    }

    public SSLContext getContext() throws IOException {
        // context stays null when building throws, so the next call tries again. The
        // GeneralSecurityException is rethrown as an IOException.
        if (context == null) {
            try {
                context = secureContext.getContext();
            } catch (GeneralSecurityException e) {
                throw new IOException("Cannot build the TLS context: " + e.getLocalizedMessage(), e);
            }
        }
        return context;
    }

    public List<String> getCipherSuites() throws IOException {
        return Arrays.asList(getContext().getDefaultSSLParameters().getCipherSuites());
    }
}

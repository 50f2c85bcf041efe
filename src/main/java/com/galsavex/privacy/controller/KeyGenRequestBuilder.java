/*
 * Builds a KeyConfig from the multipart parts of a key generation request. It reads key length,
 * key store id, algorithm and session id, and requires the first three. The length is parsed as an
 * integer, and all four values are copied onto a new KeyConfig. getInstance returns one shared
 * builder.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.model.KeyConfig;
import com.galsavex.privacy.ui.SessionLog;

import org.simpleframework.http.Request;

public class KeyGenRequestBuilder extends BaseRequestBuilder<KeyConfig> {

    private static KeyGenRequestBuilder _instance = null;

    public static final String PROP_KEY_STORE_ID = "KeyStoreId";
    public static final String PROP_KEY_LENGTH = "KeyLength";
    public static final String PROP_KEY_ALG = "KeyAlg";
    public static final String PROP_SESSION_ID = "SessionId";

    protected KeyGenRequestBuilder() {
    }

    public static KeyGenRequestBuilder getInstance() {
        // Created on the first call; later calls return the same builder.
        if (_instance == null) {
            _instance = new KeyGenRequestBuilder();
        }

        return _instance;
    }

    /* (non-Javadoc)
     * @see com.galsavex.privacy.controller.RequestBuilder#build()
     */
    @Override
    public KeyConfig build(Request req) {
        KeyConfig s = new KeyConfig();

        String klength = getPartContent(req, PROP_KEY_LENGTH);
        String kstoreid = getPartContent(req, PROP_KEY_STORE_ID);
        String kalg = getPartContent(req, PROP_KEY_ALG);
        String sessionId = getPartContent(req, PROP_SESSION_ID);
        // The parts are checked in the order length, store id, algorithm, so only the first
        // missing part is reported.
        if (klength == null) {
            throw new RuntimeException("ERROR: No key length set");
        }

        if (kstoreid == null) {
            throw new RuntimeException("ERROR: Missing KeyStore ID.");
        }

        if (kalg == null) {
            throw new RuntimeException("ERROR: Missing Key Algorithm");
        }

        // parseInt throws NumberFormatException on non-numeric text: "2048" gives 2048, while
        // "2048 bits" fails.
        s.setKeyLength(Integer.parseInt(klength));
        s.setAlgorithm(kalg);
        s.setKeyStoreId(kstoreid);
        // The session id is optional and may be null.
        s.setSessionId(sessionId);

        return s;
    }

    /* (non-Javadoc)
     * @see com.galsavex.privacy.controller.RequestBuilder#getOperation()
     */
    @Override
    public SessionLog.OPERATION getOperation() {
        return SessionLog.OPERATION.KEYGEN;
    }
}

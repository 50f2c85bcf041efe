/*
 * Builds an X509Import model from multipart parts for certificate import requests, shared through
 * a single lazily created instance. It reads the key store id, session id, PEM certificate, alias,
 * certificate chain and external private key, rejects requests missing required values, and
 * derives the key id. Its operation is IMPORT.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.model.X509Import;
import com.galsavex.privacy.ui.SessionLog;

import org.simpleframework.http.Request;

public class X509ImportRequestBuilder extends BaseRequestBuilder<X509Import> {

    private static X509ImportRequestBuilder _instance=null;

    public static final String PROP_KEY_STORE_ID="KeyStoreId";
    public static final String PROP_X509="X509Pem";
    public static final String PROP_X509_CHAIN="X509Chain";
    public static final String PROP_ALIAS="Alias";
    public static final String PROP_SESSION_ID="SessionId";
    public static final String PROP_EXT_PRIVATE_KEY="ExtPrivateKey";

    protected X509ImportRequestBuilder() {
    }

    public static X509ImportRequestBuilder getInstance() {
        if(_instance == null) {
            _instance = new X509ImportRequestBuilder();
        }
        return _instance;
    }
    @Override
    public X509Import build(Request req) {
        X509Import importRequest = new X509Import();
        String kstoreid = getPartContent(req, PROP_KEY_STORE_ID);
        String sessionId = getPartContent(req, PROP_SESSION_ID);
        String x509 = getPartContent(req, PROP_X509);
        String alias=getPartContent(req,PROP_ALIAS);
        String chains= getPartContent(req, PROP_X509_CHAIN);
        String extPrivateKey=getPartContent(req, PROP_EXT_PRIVATE_KEY);

        // Checks run in this order, so a request missing both alias and key store id reports only
        // the missing alias; a certificate is required in either PEM or chain form.
        if(alias == null) {
            throw new RuntimeException("ERROR: Missing Alias.");
        }
        if(kstoreid == null) {
            throw new RuntimeException("ERROR: Missing KeyStore ID.");
        }
        if(x509 ==null && chains == null){
            throw new RuntimeException("ERROR: Missing PEM encoded X509.");
        }


        if(chains !=null){
            // Only outer whitespace is trimmed before splitting on commas, so "a, b" yields "a"
            // and " b".
            importRequest.setX509Chain(chains.trim().split(","));
        }
        // The key id joins store and alias with a pipe: store "ks1" and alias "sig" give
        // "ks1|sig".
        importRequest.setKeyId(kstoreid+"|"+alias);
        importRequest.setX509Pem(x509);
        importRequest.setKeyStoreId(kstoreid);
        importRequest.setAlias(alias);
        importRequest.setSessionId(sessionId);
        importRequest.setExtPrivateKey(extPrivateKey);
        return importRequest;
    }



    @Override
    public SessionLog.OPERATION getOperation() {
        return SessionLog.OPERATION.IMPORT;
    }
}

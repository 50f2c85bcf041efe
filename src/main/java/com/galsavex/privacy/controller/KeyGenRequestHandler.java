/*
 * Handles a key generation request from start to finish. It builds a KeyConfig from the request,
 * marks the session RUNNING and asks the XoKeyStores singleton to generate a key pair. It then
 * marks the session COMPLETED and writes a KeyPairDTO as JSON. Any exception is logged, recorded
 * as a FAILED session entry and turned into a 500 error reply.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.crypto.KeyPairDTO;
import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.model.KeyConfig;
import com.galsavex.privacy.ui.SessionLog;
import com.galsavex.privacy.ui.SessionManager;

import java.security.KeyPair;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class KeyGenRequestHandler extends BaseRequestHandler {

    private static Logger log = LogManager.getLogger(KeyGenRequestHandler.class);

    /* (non-Javadoc)
     * @see com.galsavex.privacy.controller.RequestHandler#handle(org.simpleframework.http.Request, org.simpleframework.http.Response)
     */
    @Override
    public void handle(Request req, Response response) {
        // Declared outside the try so the catch block can tell whether a config, and with it a
        // transaction id, exists.
        KeyConfig kconf = null;
        try {

            kconf = KeyGenRequestBuilder.getInstance().build(req);
            // A null config is turned into an exception so it takes the same failure path.
            if (kconf == null) {
                throw new RuntimeException("handle::KeyGenRequest failed.");
            }

            // RUNNING is recorded before generation, and COMPLETED only after generateKeyPair
            // returns.
            SessionManager.updateSession(kconf.getTransactionId(), "Generating key => " + kconf.getAlgorithm()
                    + "/" + kconf.getKeyLength() + ", KeyStore => " + kconf.getKeyStoreId(), SessionLog.STATUS.RUNNING);

            KeyPair kp = XoKeyStores.getInstance().generateKeyPair(kconf);

            SessionManager.updateSession(kconf.getTransactionId(), "Generated key => " + kconf.getAlgorithm()
                    + "/" + kconf.getKeyLength() + ", KeyStore => " + kconf.getKeyStoreId(), SessionLog.STATUS.COMPLETED);

            // The public and private key ids are read from kconf after generation.
            KeyPairDTO kdto = new KeyPairDTO(kp, kconf.getPublicKeyId(), kconf.getPrivateKeyId());
            String c = HttpUtil.serializeObj(kdto);

            writeResponse(c, response);
        } catch (Exception e) {
            log.error("Error generating key " + kconf + " " + e.getLocalizedMessage(), e);
            // With a config, the failure is recorded against its transaction and names the
            // algorithm, length and store.
            if (kconf != null) {
                SessionManager.updateSession(kconf.getTransactionId(), "Error generating key => "
                        + kconf.getAlgorithm() + "/" + kconf.getKeyLength() + ", KeyStore => "
                        + kconf.getKeyStoreId() + ", " + e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            } else {
                // Without a config, for example when the KeyLength part is missing, a new KEYGEN
                // session is started just to record the failure.
                SessionManager.updateSession(SessionManager.startSession(SessionLog.OPERATION.KEYGEN),
                        e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            }
            handleError(req, response, e);
        }
    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.GenerateMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.GenerateOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.GenerateTitle);
    }

}

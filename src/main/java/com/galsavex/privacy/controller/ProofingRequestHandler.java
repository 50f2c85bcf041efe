/*
 * Serves a proof request: it reads the key serial, data and algorithm from multipart parts,
 * obtains a signer for that key, has a DocumentSigner sign the data under the label "Proof", and
 * returns the result as plain text. Each call opens a PROOF session in SessionManager and moves it
 * to RUNNING, then to COMPLETED or FAILED, so the session log tracks every request. The three
 * getters supply UI strings from the shared UI properties.
 */
package com.galsavex.privacy.controller;

import com.renridex.cryptoimpl.Signer;
import com.galsavex.privacy.controller.utility.DocumentSigner;
import com.galsavex.privacy.crypto.Base64;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.signer.SigningAgent;
import com.galsavex.privacy.ui.SessionLog;
import com.galsavex.privacy.ui.SessionManager;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Part;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ProofingRequestHandler extends BaseRequestHandler {

    private static Logger log;

    public ProofingRequestHandler() {
    }

    static {
        log = LogManager.getLogger(ProofingRequestHandler.class);
    }

    /**
     * Encodes a string's UTF-8 bytes as Base64; the checked exception from getBytes is rethrown
     * unchecked so callers need no try block.
     */
    public String B64EncodeUtf8(String x) {
        String encoded = "";
        try {
            encoded = Base64.encode(x.getBytes("UTF8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return encoded;
    }

    @Override
    public void handle(Request req, Response response) {
        // The session is started before the try so the catch block can still mark it FAILED; keyId
        // and algo start null and appear as "null" in the failure message if parsing stopped
        // before they were read.
        UUID tid = SessionManager.startSession(SessionLog.OPERATION.PROOF);
        String keyId = null;
        String algo = null;
        try {
            List<Part> parts = req.getParts();
            for (Part p : parts) {
                log.debug("handle::Part: " + p.getName() + ", Content :" + p.getContent() + ", t:" + p.getContentType());
            }
            keyId = req.getPart("serial").getContent();
            String data = req.getPart("data").getContent();
            Part algoNode = req.getPart("algo");
            algo = algoNode.getContent();
            SessionManager.updateSession(tid,"Proofing key => "+keyId+"/"+algo, SessionLog.STATUS.RUNNING);

            // "_DEFAULT_" is passed as the second argument to SigningAgent.getSigner for every
            // proof.
            Signer signer = SigningAgent.getSigner(keyId, "_DEFAULT_", algo);

            DocumentSigner documentSigner = new DocumentSigner(signer, data);
            String x = documentSigner.sign("Proof");

            SessionManager.updateSession(tid,"Proofing key => "+keyId+"/"+algo, SessionLog.STATUS.COMPLETED);
            writeResponse(x, "text/plain", response);
        } catch (Exception e) {
            SessionManager.updateSession(tid,"Proofing key => "+keyId+"/"+algo+": "+e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            handleError(req, response, e);
        }
    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ProofMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ProofOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ProofTitle);
    }
}

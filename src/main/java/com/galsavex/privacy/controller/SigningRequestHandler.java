/*
 * Signs client data with a key held in XoKeyStores and returns the signature, together with the
 * request details, as a serialized map. The handler reads the sessionId, serial, data and algo
 * parts, Base64-decodes data, signs the bytes, re-encodes the signature in Base64 and builds the
 * response map. A SIGN session is opened per request and marked QUEUED before signing, then
 * COMPLETED or FAILED.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.ui.SessionLog;
import com.galsavex.privacy.ui.SessionManager;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Part;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class SigningRequestHandler extends BaseRequestHandler {

    private static Logger log;

    public SigningRequestHandler() {
    }

    static {
        log = LogManager.getLogger(SigningRequestHandler.class);
    }

    @Override
    public void handle(Request req, Response resp) {
        UUID tid = SessionManager.startSession(SessionLog.OPERATION.SIGN);
        String keyId = null;
        try {
            List<Part> parts = req.getParts();
            for (Part p : parts) {
                log.debug("SigningRequestHandler::Part: " + p.getName() + ", Content :" + p.getContent());
            }
            /* sessionId, data, serial, algo */
            String sessionId = req.getPart("sessionId").getContent();
            keyId = req.getPart("serial").getContent();
            String data = req.getPart("data").getContent();
            String algo = req.getPart("algo").getContent();

            // The data part must be standard Base64; invalid input makes the decoder throw
            // IllegalArgumentException, which lands in the catch and fails the session before any
            // signing.
            byte[] toBeSigned=Base64.getDecoder().decode(data);
            SessionManager.updateSession(tid,"Signing with keyId "+keyId, SessionLog.STATUS.QUEUED);
            // sessionId is passed through to the key store along with the key id and algorithm;
            // the returned raw signature bytes are Base64-encoded for the response.
            byte[] signed = XoKeyStores.getInstance().sign(keyId, toBeSigned, algo, sessionId);
            String b64=Base64.getEncoder().encodeToString(signed);
            Map<String, String> sigmap=buildSigningRespMap(b64, data,algo,sessionId,keyId);
            String sSigMap=HttpUtil.serializeObj(sigmap);
            SessionManager.updateSession(tid,"Signed with keyId "+keyId, SessionLog.STATUS.COMPLETED);
            writeResponse(sSigMap, resp);
        } catch (Exception e) {
            SessionManager.updateSession(tid,"Error signing with keyId "+keyId+": "+e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            handleError(req, resp, e);
        }
    }
    /**
     * Map.of rejects null keys and values with NullPointerException and returns an unmodifiable
     * map, so every field must be present; the "data" entry echoes the original Base64 text, not
     * the decoded bytes.
     */
    private Map<String, String> buildSigningRespMap(String sig, String data, String algo, String sessionId,
                                                   String keyId) {
        return Map.of("signature",sig,
                "data",data,
                "algo",algo,
                "sessionId", sessionId,
                "keyId",keyId
        );
    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.SignMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.SignOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.SignTitle);
    }
}

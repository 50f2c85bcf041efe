/*
 * Builds a ProofingSession from the multipart parts of a proofing request. The main XML document
 * and the activities document arrive Base64 encoded, must be present, and are decoded to UTF-8
 * text. Activity name, server URLs, certificate id, user id, comments and location are optional
 * and copied as given. Comments and location are stored as signature properties.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.crypto.Base64;
import com.galsavex.privacy.model.ProofingSession;
import com.galsavex.privacy.ui.SessionLog;

import java.nio.charset.StandardCharsets;

import org.simpleframework.http.Request;

public class ProofingRequestBuilder extends BaseRequestBuilder<ProofingSession> {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ProofingRequestBuilder _instance = null;

    public static final String PROP_LOCATION = "Location";

    public static final String PROP_COMMENTS = "Comments";

    protected ProofingRequestBuilder() {

    }

    public static ProofingRequestBuilder getInstance() {
        if (_instance == null) {
            _instance = new ProofingRequestBuilder();
        }

        return _instance;
    }

    /* (non-Javadoc)
     * @see com.galsavex.privacy.controller.RequestBuilder#build()
     */
    @Override
    public ProofingSession build(Request req) {

        ProofingSession s = new ProofingSession();

        String encodedDoc = getPartContent(req, "doc");
        String encodedActivitiesDoc = getPartContent(req, "activities_doc");

        String activityName = getPartContent(req, "activity_name");
        String canonUrl = getPartContent(req, "canon_server_url");
        String witnessUrl = getPartContent(req, "witness_server_url");
        String certId = getPartContent(req, "cert_id");

        String comments = getPartContent(req, PROP_COMMENTS);
        String location = getPartContent(req, PROP_LOCATION);
        String userId = getPartContent(req, "userid");

        // These are added before the required parts are checked, each with an empty string as the
        // third argument, and they may be null when the parts are absent.
        s.addSignatureProperty(PROP_COMMENTS, comments, "");
        s.addSignatureProperty(PROP_LOCATION, location, "");

        // A missing doc is reported before a missing activities_doc, so only the first absent one
        // is named.
        if (encodedDoc == null) {
            throw new RuntimeException("ERROR: Encoded XML document could not be read!");
        }

        if (encodedActivitiesDoc == null) {
            throw new RuntimeException("ERROR: Encoded XML activities document could not be read!");
        }

        // The decoded documents are UTF-8 text.
        String xmlDocument = new String(Base64.decode(encodedDoc), StandardCharsets.UTF_8);
        String activitiesDocument = new String(Base64.decode(encodedActivitiesDoc), StandardCharsets.UTF_8);

        s.setActivitiesDocument(activitiesDocument);

        s.setActivityName(activityName);
        s.setCanonUrl(canonUrl);
        s.setUserId(userId);
        s.setWitnessUrl(witnessUrl);
        s.setXmlDocument(xmlDocument);
        // The cert_id part is stored as the certificate serial.
        s.setCertSerial(certId);

        return s;
    }

    /* (non-Javadoc)
     * @see com.galsavex.privacy.controller.RequestBuilder#getOperation()
     */
    @Override
    public SessionLog.OPERATION getOperation() {
        return SessionLog.OPERATION.PROOF;
    }
}

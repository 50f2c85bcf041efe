/*
 * Handles a request to remove one entry from a named key store. It reads the KeyStoreId and Alias
 * request parts and records progress under a fresh transaction id in the session log. It then
 * deletes the entry and answers with a JSON summary. Missing input is answered with status 400,
 * and any other failure goes through the base error handler.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.ui.SessionLog;
import com.galsavex.privacy.ui.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class X509DeleteRequestHandler extends BaseRequestHandler {
    private static Logger log = LogManager.getLogger(X509DeleteRequestHandler.class);

    public static final String PROP_KEY_STORE_ID = "KeyStoreId";
    public static final String PROP_ALIAS = "Alias";

    @Override
    public void handle(Request req, Response response) {
        // Declared outside the try so the catch blocks can name them in their log lines; they stay
        // null if reading the request parts failed.
        String alias = null;
        String keyStoreId = null;
        // A new random id per call, so every session log update for this one delete, including a
        // failure, is grouped under the same transaction.
        UUID txn = UUID.randomUUID();
        try {
            response.setContentType("text/json");
            keyStoreId = HttpUtil.getPartContent(req, PROP_KEY_STORE_ID);
            alias = HttpUtil.getPartContent(req, PROP_ALIAS);

            // Blank or whitespace-only values are rejected, but the untrimmed values are what get
            // passed to the delete and echoed back in the response.
            if (keyStoreId == null || keyStoreId.trim().isEmpty()) {
                throw new IllegalArgumentException("KeyStoreId is required");
            }
            if (alias == null || alias.trim().isEmpty()) {
                throw new IllegalArgumentException("Alias is required");
            }

            // RUNNING is recorded before the delete and COMPLETED only after it returns, so if the
            // delete throws, the FAILED update from a catch block is the last state logged.
            SessionManager.updateSession(txn, "Deleting entry => " + alias + ", KeyStore => " + keyStoreId, SessionLog.STATUS.RUNNING);
            XoKeyStores.getInstance().deleteEntry(keyStoreId, alias);
            SessionManager.updateSession(txn, "Deleted entry => " + alias + ", KeyStore => " + keyStoreId, SessionLog.STATUS.COMPLETED);

            // LinkedHashMap keeps the JSON keys in insertion order: deleted, keyStoreId, alias.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("deleted", true);
            result.put("keyStoreId", keyStoreId);
            result.put("alias", alias);
            writeResponse(HttpUtil.serializeObj(result), response);
        } catch (IllegalArgumentException e) {
            log.warn("Delete rejected: " + e.getLocalizedMessage());
            SessionManager.updateSession(txn, "Delete rejected: " + e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            handleError(req, response, e, Status.BAD_REQUEST.getCode());
        } catch (Exception e) {
            log.error("Error deleting entry " + alias + " from " + keyStoreId + ": " + e.getLocalizedMessage(), e);
            SessionManager.updateSession(txn, "Deleting entry => " + alias + ", KeyStore => " + keyStoreId + ": " + e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            handleError(req, response, e);
        }
    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.DeleteMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.DeleteOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.DeleteTitle);
    }
}

/*
 * Imports an X509 certificate into a key store: X509ImportRequestBuilder parses the request,
 * XoKeyStores performs the import, and the resulting list of X509Info is serialized as the
 * response. Progress is recorded in SessionManager under the transaction id carried by the import
 * request, marked RUNNING, then COMPLETED or FAILED.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.model.X509Import;
import com.galsavex.privacy.model.X509Info;
import com.galsavex.privacy.ui.SessionLog;
import com.galsavex.privacy.ui.SessionManager;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class X509ImportRequestHandler extends BaseRequestHandler {

    private static Logger log;
    public X509ImportRequestHandler() {
    }
    static{ log= LogManager.getLogger(X509ImportRequestHandler.class);
    }

    @Override
    public void handle(Request req, Response response) {
        X509Import importRequest=null;
        try {
            response.setContentType("text/json");
            importRequest=X509ImportRequestBuilder.getInstance().build(req);
            SessionManager.updateSession(importRequest.getTransactionId(),
                    "Importing X509 key => "+importRequest.getAlias()+", KeyStore => "+importRequest.getKeyStoreId(), SessionLog.STATUS.RUNNING);
            List<X509Info> infos = XoKeyStores.getInstance().importX509(importRequest);
            String c = HttpUtil.serializeObj(infos);
            SessionManager.updateSession(importRequest.getTransactionId(),
                    "Importing X509 key => "+importRequest.getAlias()+", KeyStore => "+importRequest.getKeyStoreId(), SessionLog.STATUS.COMPLETED);
            writeResponse(c, response);
        } catch (Exception e) {
            // importRequest is still null here when build threw, for example on a missing alias,
            // and string concatenation prints it as "null".
            log.error("Error generating key "+importRequest+" "+e.getLocalizedMessage(), e);
            // With a parsed request, the failure is recorded on its own transaction; otherwise
            // there is no transaction id yet, so a fresh IMPORT session is started and immediately
            // marked FAILED to keep the failure visible in the session log.
            if(importRequest!=null) {
                SessionManager.updateSession(importRequest.getTransactionId(),
                        "Importing X509 key => "+importRequest.getAlias()+", KeyStore => "+importRequest.getKeyStoreId()+": "+e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            }
            else{
                SessionManager.updateSession(SessionManager.startSession(SessionLog.OPERATION.IMPORT), e.getLocalizedMessage(), SessionLog.STATUS.FAILED);
            }
            handleError(req, response, e);
        }
    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ImportCertMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ImportCertOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ImportCertTitle);
    }
}

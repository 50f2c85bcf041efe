/*
 * Answers a system check request by asking SystemCheckManager for update information and returning
 * the result as a serialized one-element array. Any exception from the check or from serialization
 * goes to handleError. The three getters return system-check UI strings.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.model.VersionInfo;
import com.galsavex.privacy.system.SystemCheckManager;
import com.galsavex.privacy.system.SystemCheckResult;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class SystemCheckRequestHandler extends BaseRequestHandler {

    @Override
    public void handle(Request req, Response response) {
        try {
            SystemCheckResult<VersionInfo> updateChk = SystemCheckManager.getInstance().checkForUpdates();
            /* this should be an array */
            Object [] results = { updateChk };
            writeResponse(HttpUtil.serializeObj(results), response);
        } catch (Exception e) {
            handleError(req, response, e);
        }
    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.SystemCheckMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.SystemCheckOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.SystemCheckTitle);
    }

}

/*
 * Abstract base for builders that turn a multipart HTTP request into a typed request model;
 * subclasses read named parts through getPartContent, which delegates to HttpUtil, and report
 * their SessionLog operation.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.model.EKMARequest;
import com.galsavex.privacy.ui.SessionLog;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.http.Request;

/*
 * Builds a request from the request body. 
 */
public abstract class BaseRequestBuilder<T extends EKMARequest> implements RequestBuilder<T> {

    /**
     * Maps a field name to its message from fieldValidationError; a repeated field keeps only the
     * latest message.
     */
    Map<String, String> errors = new HashMap<String, String>();

    public abstract SessionLog.OPERATION getOperation();

    void fieldValidationError(String field, String message) {
        errors.put(field, message);
    };

    protected String getPartContent(Request req, String name) {
        return HttpUtil.getPartContent(req, name);
    }

}

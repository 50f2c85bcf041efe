/*
 * Turns an incoming HTTP request into a typed EKMARequest model.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.model.EKMARequest;

import org.simpleframework.http.Request;

public interface RequestBuilder <T extends EKMARequest> {
    T build(Request request);
}

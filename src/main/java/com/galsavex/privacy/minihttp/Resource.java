package com.galsavex.privacy.minihttp;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * This represents a Resource to be served by the HTTP Server.
 */
public interface Resource {

    public void handle(Request request, Response response) throws Throwable;
}

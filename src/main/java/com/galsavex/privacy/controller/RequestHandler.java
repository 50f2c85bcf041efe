/*
 * Contract for each HTTP endpoint: as a simpleframework Container it receives handle calls, and it
 * adds error reporting, response writing, an init hook and the UI title, operation and message
 * strings.
 */
package com.galsavex.privacy.controller;

import java.io.IOException;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;

public interface RequestHandler extends Container {

    void handleError(Request request, Response response, Exception x) throws IOException;

    void writeResponse(String text, String textType, Response response) throws IOException;

    void writeResponse(String text, Response response) throws IOException;

    void init();

    String getOperation();

    String getTitle();

    String getMessage();
}

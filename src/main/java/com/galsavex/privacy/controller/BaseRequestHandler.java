/*
 * Shared response plumbing for request handlers. An error becomes a JSON-serialized EkmaError
 * holding the request address, message and stack. Every body goes through writeResponse, which
 * writes one string and closes the stream.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Address;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public abstract class BaseRequestHandler implements RequestHandler {

	private static Logger log = LogManager.getLogger(BaseRequestHandler.class);

	@Override
	public void handleError(Request request, Response response, Exception e) {
		// With no status given, the error is sent as HTTP 500.
		handleError(request, response, e, Status.INTERNAL_SERVER_ERROR.getCode());
	}

	public void handleError(Request request, Response response, Exception e, int status) {
		// Send the error back as a serialized container object
		Address url = request.getAddress();
		// The status is set before the body is written, because writing the body closes the
		// response stream.
		response.setCode(status);
		String message = e.getLocalizedMessage();
		StackTraceElement[] stack = e.getStackTrace();

		EkmaError err = new EkmaError(url, message, stack);

		String sErr = "";
		// If Jackson serialization fails, the body falls back to that exception's message, so the
		// client still gets text with the chosen status.
		try {
			sErr = HttpUtil.serializeObj(err);

		} catch (JsonProcessingException jpe) {
			log.error("Error handling error => " + jpe.getLocalizedMessage(),
					jpe);
			sErr = jpe.getLocalizedMessage();
		}
		writeResponse(sErr, response);
	}

	@Override
	public void writeResponse(String c, String contentType, Response response) {
		try {
			PrintStream body = response.getPrintStream();
			response.setContentType(contentType);

			body.append(c);
			body.flush();
			// Closing the stream ends the response body.
			body.close();

		} catch (IOException e) {
			log.error("Error writing response => " + e.getLocalizedMessage(), e);
			// IO failures are logged and rethrown unchecked, so callers see a RuntimeException
			// rather than an IOException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeResponse(String c, Response response) {
		// The two-argument form always uses the "text/json" content type.
		writeResponse(c, "text/json", response);
	}

	@Override
	public void init() {
	}

	public UIProperties getUiProperties() {
		return UIProperties.getDefaultInstance();
	}

}

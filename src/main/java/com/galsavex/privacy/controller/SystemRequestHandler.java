/*
 * Shuts the application down on request: it logs, writes {"system":"exit"} to the client, then
 * ends the JVM with status 0. The getters return exit UI strings.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.minihttp.resources.UIProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class SystemRequestHandler extends BaseRequestHandler{

	Logger log=LogManager.getLogger(SystemRequestHandler.class);
	
	@Override
	public void handle(Request req, Response resp) {
		log.info("Exiting EKMA!");
		writeResponse("{\"system\":\"exit\"}",resp);
		// System.exit runs after writeResponse, so the reply is written first; nothing after this
		// call in handle would run.
		System.exit(0);
	}

	@Override
	public String getMessage() {
		return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ExitMessage);
	}

	@Override
	public String getOperation() {
		return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ExitOperation);
	}

	@Override
	public String getTitle() {
		return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ExitTitle);
	}

}

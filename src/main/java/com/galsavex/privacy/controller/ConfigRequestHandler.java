/*
 * Returns the client configuration as JSON: it fetches the config from the XoKeyStores singleton
 * and serializes it with HttpUtil. Any exception on the way becomes a 500 error reply through
 * handleError.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.crypto.ClientConfig;
import com.galsavex.privacy.crypto.XoKeyStores;
import com.galsavex.privacy.minihttp.HttpUtil;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ConfigRequestHandler extends BaseRequestHandler {

	/* (non-Javadoc)
	 * @see com.galsavex.privacy.controller.RequestHandler#handle(org.simpleframework.http.Request, org.simpleframework.http.Response)
	 */
	@Override
	public void handle(Request request, Response response) {
		try {
			ClientConfig c = XoKeyStores.getInstance().getConfig(null);
			String s = HttpUtil.serializeObj(c);
			writeResponse(s, response);
		} catch (Exception e) {
			handleError(request, response, e);
		}
	}

	/**
	 * This handler supplies no operation, title or message; all three return null.
	 */
	@Override
	public String getOperation() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getMessage() {
		return null;
	}


}

/*
 * Handles each HTTP request by setting base headers and then running the UI router chosen by the
 * request path. Any exception is logged and turned into a 500 error response. The response is then
 * closed in every case.
 */
package com.galsavex.privacy.minihttp;

import com.galsavex.privacy.controller.ErrorHandler;
import com.galsavex.privacy.model.ErrorMessage;
import com.galsavex.privacy.ui.UiRouter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;

/**
 * Main Http Handler.
 */
public class EncryptionContainer implements Container {

    private static final Logger log = LogManager.getLogger(EncryptionContainer.class);

    /**
     * Handles all requests that come through here.
     */
    @Override
    public void handle(Request req, Response resp) {
        try {
            // Headers are set first because this call throws for a disallowed origin in
            // production, which skips routing and leads to the error response.
            HttpUtil.setBaseServerHeaders(req, resp);
            Path path = req.getPath();
            UiRouter.getInstance(path.getPath()).run(req, resp);
        } catch (Exception cause) {
            String message = "ERROR::" + cause.getMessage();
            log.error(message, cause);

            try {
                ErrorMessage<Exception> ems = new ErrorMessage<Exception>(cause.getLocalizedMessage(), cause);
                final ErrorHandler<Exception> eh = new ErrorHandler<Exception>(ems, Status.INTERNAL_SERVER_ERROR.getCode());
                eh.handle(req, resp);
            } catch (Exception ignore) {
                log.info("Could not close response", ignore);
            }
        }
        // Sits after both the success and failure paths, so the response is closed even when error
        // handling fails.
        try {
            resp.close();
        } catch (Exception ignore) {
            log.info("Could not close response", ignore);
        }
    }
}

/*
 * Serves static web files. The request path is rewritten so the root maps to the index page. The
 * matching resource stream comes from WWWResources, and its content type is guessed from the file
 * name. The bytes are then copied into the response. Title, message and operation text come from
 * the UI properties.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.minihttp.resources.www.WWWResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/*
 * Simply serves up web files
 */
public class DefaultRequestHandler extends BaseRequestHandler {

    private static final String DEFAULT_PAGE = "/www/index.html";

    /*
     * (non-Javadoc)
     *
     * @see com.galsavex.privacy.controller.RequestHandler#handle(org.simpleframework.http.Request, org.simpleframework.http.Response)
     */
    @Override
    public void handle(Request request, Response response) {
        try {
            Path path = request.getPath();
            String uri = rewritePath(path);
            InputStream f = WWWResources.getPage(uri);
            // Guessed from the extension only: "/www/index.html" gives "text/html", and an unknown
            // extension gives null.
            String mimeType = URLConnection.guessContentTypeFromName(uri);
            response.setContentType(mimeType);
            OutputStream o = response.getOutputStream();
            // transferTo copies the whole resource; the input is closed before the output is
            // flushed and closed.
            f.transferTo(o);
            f.close();
            o.flush();
            o.close();
        } catch (IOException e) {
            handleError(request, response, e);
        }
    }

    private String rewritePath(Path path) {
        String uri = path.getPath();
        // Only the exact path "/" is rewritten; "/app.js" stays "/app.js".
        if ("/".equals(uri)) {
            uri = DEFAULT_PAGE;
        }

        return uri;
    }

    public void init() {

    }

    @Override
    public String getMessage() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.WWWMessage);
    }

    @Override
    public String getOperation() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.WWWOperation);
    }

    @Override
    public String getTitle() {
        return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.WWWTitle);
    }
}

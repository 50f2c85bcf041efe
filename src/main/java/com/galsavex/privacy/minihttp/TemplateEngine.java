package com.galsavex.privacy.minihttp;

/**
 * The template engine that will render HTML for HttpServer Responses.
 */
public interface TemplateEngine {

    public String renderTemplate(TemplateContext context, String realPath) throws Exception;

    public boolean validTemplate(String realPath) throws Exception;

}

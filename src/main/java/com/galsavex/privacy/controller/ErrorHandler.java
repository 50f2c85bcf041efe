/*
 * Sends a fixed error reply. It is built with an ErrorMessage and an HTTP code; handle sets that
 * code, serializes the message to JSON with HttpUtil and writes it through writeResponse. Title,
 * message and operation come from the UI properties.
 */
package com.galsavex.privacy.controller;

import com.galsavex.privacy.minihttp.HttpUtil;
import com.galsavex.privacy.minihttp.resources.UIProperties;
import com.galsavex.privacy.model.ErrorMessage;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ErrorHandler<T> extends BaseRequestHandler {

   private static Logger log = LogManager.getLogger(HttpUtil.class);

   private ErrorMessage<T> error;
   private int httpcode;

   public ErrorHandler(ErrorMessage<T> message, int httpCode) {
      error = message;
      httpcode = httpCode;
   }

   public ErrorMessage<T> getError() {
      return error;
   }

   @Override
   public void handle(Request req, Response response) {
      try {
         PrintStream body = response.getPrintStream();
         response.setContentType("text/json");
         // The code is set before writing, since writeResponse closes the stream.
         response.setCode(httpcode);
         String b = HttpUtil.serializeObj(error);
         writeResponse(b, "text/json", response);
         body.close();
      } catch (IOException e) {
         log.error("ERROR::Exception handling error. " + e.getLocalizedMessage(), e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public String getMessage() {
      return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ErrorMessage);
   }

   @Override
   public String getOperation() {
      return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ErrorOperation);
   }

   @Override
   public String getTitle() {
      return getUiProperties().getStringValue(UIProperties.GLOBAL_UI_PROPERTY.ErrorTitle);
   }

}

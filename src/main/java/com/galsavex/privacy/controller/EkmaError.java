/*
 * Data holder for an error reply; handleError serializes its public fields to JSON.
 */
package com.galsavex.privacy.controller;

import org.simpleframework.http.Address;

public class EkmaError {
   public Address url;
   public String message;
   public StackTraceElement[] stack;
   
   public EkmaError(Address url, String message, StackTraceElement[] stack) {
      this.url = url;
      this.message = message;
      this.stack = stack;
   }
}

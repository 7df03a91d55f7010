/*
 * Turns an exception from request handling into an HTTP error response: it sets the status, writes
 * a JSON body through the injected converter, and flushes. A VcspException supplies its own JSON,
 * while any other exception is wrapped as GENERAL with its message. An exception whose message is
 * null gets a status but no body.
 */
package com.vmware.cl.vcsp.exceptions;

import com.vmware.cl.vcsp.Response;
import com.vmware.cl.vcsp.json.JsonMap;
import com.vmware.cl.vcsp.json.JsonMessageConverter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.stereotype.Component;

/**
 * VcspExceptionHandler is a component to handle an exception caught by REST controller and generates a VCSP
 * compatible error response.
 */
@Component
public class VcspExceptionHandler {
   private static final Logger logger = LoggerFactory.getLogger(VcspExceptionHandler.class);
   @Autowired
   private JsonMessageConverter jsonMessageConverter;

   public void handleExeption(Exception e, HttpServletRequest request, HttpServletResponse response, int statusCode)
                   throws IOException {
      // Responses with status 503 skip error logging; ENABLE_DOWNLOAD_IN_PROGRESS and
      // ITEM_NOT_READY are among the errors that use that status.
      if (statusCode != HttpServletResponse.SC_SERVICE_UNAVAILABLE) {
         // The exception is the last array element after the two placeholders, so SLF4J logs it
         // with its stack trace.
         logger.error("Exception in handling of request {} (vcsp-op-id:{})",
            new Object[] { request.getRequestURL().toString(), request.getHeader("Vcsp-Op-Id"), e });
      }
      // The status must be set before the body is written, because writing can commit the
      // response.
      response.setStatus(statusCode);
      final JsonMap json = createJsonMap(e);
      if (json != null) {
         jsonMessageConverter.write(json, Response.CONTENT_TYPE,
            new ServletServerHttpResponse(response));
      }
      // Flushing commits the status and headers even when no body was written.
      response.flushBuffer();
   }

   private JsonMap createJsonMap(Exception e) {
      if (e instanceof VcspException) {
         return ((VcspException) e).createJson();
      } else {
         final String message = e.getMessage();
         if (message != null) {
            return Errors.GENERAL.createJson(message);
         }
      }
      return null;
   }
}

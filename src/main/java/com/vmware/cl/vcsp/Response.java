/*
 * Builds Spring HTTP responses whose body is a JsonObject and whose headers come from that body.
 * The static factories choose 201 or 200 and go through a private constructor that sets a UTF-8
 * JSON content type, then adds an ETag from the body's etag value and a Location from its location
 * value, each only when non-null. The bodiless success response uses a separate constructor that
 * builds no headers.
 */
package com.vmware.cl.vcsp;

import com.vmware.cl.vcsp.json.JsonMap;
import com.vmware.cl.vcsp.json.JsonObject;

import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class Response extends ResponseEntity<JsonObject> {

   public static final MediaType CONTENT_TYPE = new MediaType(MediaType.APPLICATION_JSON.getType(),
         MediaType.APPLICATION_JSON.getSubtype(), Charset.forName("UTF-8"));

   public static Response created(JsonMap objectCreated) {
      // A 201 must name the new resource, so creation is refused before any headers are built when
      // the body has no location.
      if (objectCreated.getLocationHeaderValue() == null) {
         throw new IllegalArgumentException("No Location header value");
      }
      return new Response(objectCreated, HttpStatus.CREATED);
   }

   public static Response success(JsonMap jsonObject) {
      return new Response(jsonObject, HttpStatus.OK);
   }

   // success response without a body
   public static Response success() {
      return new Response(HttpStatus.OK);
   }

   /**
    * Headers are computed from the body before the superclass is built, so body must not be null
    * on this path.
    */
   private Response(final JsonObject body, HttpStatus statusCode) {
      super(body, createHeaders(body), statusCode);
   }

   private static HttpHeaders createHeaders(final JsonObject body) {
      HttpHeaders headers = new HttpHeaders();

      headers.set("Content-Type", CONTENT_TYPE.toString());
      String etagValue = body.getEtagHeaderValue();
      if (etagValue != null) {
         StringBuilder sb = new StringBuilder();
         sb.append("\"");
         sb.append(etagValue);
         sb.append("\"");
         // The quotes are added here, so an etag value abc goes out as "abc".
         headers.setETag(sb.toString());
      }

      String location = body.getLocationHeaderValue();
      if (location != null) {
         headers.add("Location", location);
      }

      return headers;
   }

   /**
    * With no body there is nothing to read headers from, so this response carries no Content-Type,
    * ETag or Location.
    */
   private Response(HttpStatus statusCode) {
      super(statusCode);
   }

}

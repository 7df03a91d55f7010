/*
 * A Jackson serializer for Date fields. Each call formats with its own formatter and writes the
 * result as a JSON string.
 */
package com.vmware.cl.vcsp.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a date as ISO 8601 text in the JVM default time zone, e.g.
 * "2014-05-01T13:45:00.000+02:00". The VCSP client reads it back with the pattern
 * "yyyy-MM-dd'T'HH:mm" in the same zone, so the minute survives the round trip.
 */
public class JsonDateSerializer extends JsonSerializer<Date> {

   /**
    * The XXX part writes the offset with a colon, such as +02:00, or Z when the offset is zero, so
    * "...00.000Z" is written on a host set to UTC.
    */
   private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

   @Override
   public void serialize(Date date, JsonGenerator generator, SerializerProvider provider)
         throws IOException {
      // SimpleDateFormat is not thread-safe, so each call makes its own.
      generator.writeString(new SimpleDateFormat(DATE_PATTERN).format(date));
   }
}

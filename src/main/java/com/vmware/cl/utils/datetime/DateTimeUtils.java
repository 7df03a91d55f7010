/*
 * A utility class with a private constructor, so it is only used through its static methods.
 */
package com.vmware.cl.utils.datetime;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time conversions.
 */
public final class DateTimeUtils {

   private DateTimeUtils() {
   }

   /**
    * The calendar of the given date, or null for a null date.
    */
   public static Calendar toCalendar(Date date) {
      if (date == null) {
         return null;
      }
      // getInstance builds a calendar in the JVM's default time zone and locale, so its fields
      // depend on the host running the code.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      return calendar;
   }
}

/*
 * Treats an activity event as terminal when it is a result, an exception or a cancelation request,
 * so one check covers how an activity can end.
 */
package com.vmware.cl.utils;

import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.CancelationRequestedActivityEvent;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;

/**
 * Utility class for Activity framework
 */
public final class ActivityUtils {

   /**
    * A null event fails every instanceof test, so it yields false rather than throwing.
    */
   public static boolean isTerminalEvent(ActivityEvent event) {
      return event instanceof ResultActivityEvent
            || event instanceof ExceptionActivityEvent
            || (event instanceof CancelationRequestedActivityEvent);
   }
}

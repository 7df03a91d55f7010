// Stand-in for the absent com.vmware.vcloud.activity.events type ActivityEvent: only the members this project calls.
package com.vmware.vcloud.activity.events;

import java.util.EventObject;

/**
 * Base of the events an activity emits; the source is the emitting activity.
 */
public class ActivityEvent extends EventObject {
   private static final long serialVersionUID = 1L;

   public ActivityEvent(Object source) {
      super(source);
   }
}

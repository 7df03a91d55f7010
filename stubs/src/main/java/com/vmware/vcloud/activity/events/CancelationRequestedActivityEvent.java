// Stand-in for the absent com.vmware.vcloud.activity.events type CancelationRequestedActivityEvent: only the members this project calls.
package com.vmware.vcloud.activity.events;

/**
 * Someone asked to cancel the emitting activity.
 */
public class CancelationRequestedActivityEvent extends ActivityEvent {
   private static final long serialVersionUID = 1L;

   public CancelationRequestedActivityEvent(Object source) {
      super(source);
   }
}

// Stand-in for the absent com.vmware.vcloud.activity.events type ProgressActivityEvent: only the members this project calls.
package com.vmware.vcloud.activity.events;

/**
 * An activity reached this progress (percent).
 */
public class ProgressActivityEvent extends ActivityEvent {
   private static final long serialVersionUID = 1L;
   private final int progress;

   public ProgressActivityEvent(Object source, int progress) {
      super(source);
      this.progress = progress;
   }

   public int getProgress() {
      return progress;
   }
}

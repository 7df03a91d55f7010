// Stand-in for the absent com.vmware.vcloud.activity.events type ResultActivityEvent: only the members this project calls.
package com.vmware.vcloud.activity.events;

/**
 * An activity finished with this result.
 */
public class ResultActivityEvent extends ActivityEvent {
   private static final long serialVersionUID = 1L;
   private final Object result;

   public ResultActivityEvent(Object source, Object result) {
      super(source);
      this.result = result;
   }

   public Object getResult() {
      return result;
   }
}

// Stand-in for the absent com.vmware.vcloud.activity.events type ExceptionActivityEvent: only the members this project calls.
package com.vmware.vcloud.activity.events;

/**
 * An activity failed with this error.
 */
public class ExceptionActivityEvent extends ActivityEvent {
   private static final long serialVersionUID = 1L;
   private final Throwable exception;

   public ExceptionActivityEvent(Object source, Throwable exception) {
      super(source);
      this.exception = exception;
   }

   public Throwable getException() {
      return exception;
   }
}

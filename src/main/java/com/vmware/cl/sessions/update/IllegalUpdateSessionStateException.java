/*
 * Unchecked exception raised when an operation is invoked on an update session whose state does
 * not allow it, keeping the operation name, allowed states, actual state and a reason for callers
 * to inspect.
 */
package com.vmware.cl.sessions.update;

import java.util.Set;

public class IllegalUpdateSessionStateException extends IllegalStateException {

   private static final long serialVersionUID = 1L;
   private final String operationName;
   private final Set<UpdateSessionState> validStates;
   private final UpdateSessionState actualState;
   private final String reason;

   /**
    * The message uses operationName, actualState and validStates but not reason, which is only
    * available through getReason; for operation "commit", actual ERROR and valid {ACTIVE} it reads
    * "The operation commit cannot be invoked on the session in its current state: 'ERROR'. It's
    * only allowed in the following states : [ACTIVE]".
    */
   public IllegalUpdateSessionStateException(String operationName, Set<UpdateSessionState> validStates, UpdateSessionState actualState, String reason) {
      super(new StringBuilder("The operation ")
         .append(operationName)
         .append(" cannot be invoked on the session in its current state: '")
         .append(actualState)
         .append("'. It's only allowed in the following states : ")
         .append(validStates).toString());
      this.operationName = operationName;
      this.validStates = validStates;
      this.actualState = actualState;
      this.reason = reason;
   }

   public String getOperationName() {
      return operationName;
   }

   public Set<UpdateSessionState> getValidStates() {
      return validStates;
   }

   public UpdateSessionState getActualState() {
      return actualState;
   }

   public String getReason() {
      return reason;
   }
}

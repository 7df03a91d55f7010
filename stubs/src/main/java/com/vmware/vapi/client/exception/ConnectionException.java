// Stand-in for the absent com.vmware.vapi.client.exception type ConnectionException: only the members this project calls.
package com.vmware.vapi.client.exception;

/**
 * A client call could not reach its endpoint; unchecked.
 */
public class ConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConnectionException(String message) {
      super(message);
   }
}

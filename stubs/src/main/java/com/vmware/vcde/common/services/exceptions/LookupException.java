// Stand-in for the absent com.vmware.vcde.common.services.exceptions type LookupException: only the members this project calls.
package com.vmware.vcde.common.services.exceptions;

/**
 * A service or server lookup that failed.
 */
public class LookupException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public LookupException(String message) {
      super(message);
   }
}

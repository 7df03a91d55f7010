// Stand-in for the absent com.vmware.ovf type OvfException: only the members this project calls.
package com.vmware.ovf;

/** A failure to build or convert an OVF element. */
public class OvfException extends Exception {
   private static final long serialVersionUID = 1L;

   public OvfException(String message) {
      super(message);
   }

   public OvfException(String message, Throwable cause) {
      super(message, cause);
   }
}

// Stand-in for the absent com.vmware.vcde.util.process type ScriptException: only the members this project calls.
package com.vmware.vcde.util.process;

/**
 * A script could not be run, or did not end in time.
 */
public class ScriptException extends Exception {
   private static final long serialVersionUID = 1L;

   public ScriptException(String message, Throwable cause) {
      super(message, cause);
   }
}

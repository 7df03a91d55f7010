// Stand-in for the absent com.vmware.vcde.util.process type ScriptExecutionResult: only the members this project calls.
package com.vmware.vcde.util.process;

/**
 * Exit code and output (standard output and error, interleaved) of a finished script.
 */
public class ScriptExecutionResult {
   private final int returnCode;
   private final String output;

   public ScriptExecutionResult(int returnCode, String output) {
      this.returnCode = returnCode;
      this.output = output;
   }

   public int getReturnCode() {
      return returnCode;
   }

   public String getOutput() {
      return output;
   }
}

// Stand-in for the absent com.vmware.ovf type OvfIssue: only the members this project calls.
package com.vmware.ovf;

/** An error or warning found in an OVF descriptor, with its position (-1 when unknown). */
public class OvfIssue extends Exception {
   private static final long serialVersionUID = 1L;
   private final OvfError ovfError;
   private final int lineNumber;
   private final int columnNumber;

   public OvfIssue(OvfError ovfError, String message, int lineNumber, int columnNumber, Throwable cause) {
      super(message, cause, false, false);
      this.ovfError = ovfError;
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;
   }

   public OvfError getOvfError() {
      return ovfError;
   }

   public int getLineNumber() {
      return lineNumber;
   }

   public int getColumnNumber() {
      return columnNumber;
   }

   @Override
   public String toString() {
      return ovfError + ": " + getMessage();
   }
}

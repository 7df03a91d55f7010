// Stand-in for the absent com.vmware.ovf type OvfResult: only the members this project calls.
package com.vmware.ovf;

import java.util.Collection;

/** The outcome of parsing or generating: the result (null on errors), errors and warnings. */
public class OvfResult<T> {
   private final T result;
   private final Collection<OvfIssue> errors;
   private final Collection<OvfIssue> warnings;

   public OvfResult(T result, Collection<OvfIssue> errors, Collection<OvfIssue> warnings) {
      this.result = result;
      this.errors = errors;
      this.warnings = warnings;
   }

   public T getResult() {
      return result;
   }

   public Collection<OvfIssue> getErrors() {
      return errors;
   }

   public Collection<OvfIssue> getWarnings() {
      return warnings;
   }
}

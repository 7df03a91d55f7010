// Stand-in for the absent com.vmware.vcde.common.services.validations type SimpleActivityValidator: only the members this project calls.
package com.vmware.vcde.common.services.validations;

/**
 * An activity that checks its input; the executor calls {@link #validate()} before any phase.
 */
public interface SimpleActivityValidator {
   void validate();
}

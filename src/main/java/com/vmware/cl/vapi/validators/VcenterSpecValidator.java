/*
 * Checks vCenter add and update requests by passing each required value, with the field name used
 * in its error, to the injected PrimitiveTypeValidator; neither method returns anything.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VcenterSpecValidator extends BaseValidator {

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   public VcenterSpecValidator() {
   }


   /**
    * The spec itself is checked before its getters are called, and then the server URL, user name
    * and password are checked in that order.
    */
   public void validateAdd(VcenterTypes.AddSpec addSpec) {
      primitiveTypeValidator.validateRequired(addSpec, "addSpec");
      primitiveTypeValidator.validateRequired(addSpec.getServerUrl(), "serverUrl");
      primitiveTypeValidator.validateRequired(addSpec.getUserName(), "userName");
      primitiveTypeValidator.validateRequired(addSpec.getPassword(), "password");
   }

   public void validateUpdate(String vcenterId, VcenterTypes.UpdateSpec updateSpec) {
      primitiveTypeValidator.validateRequired(vcenterId, "vcenterId");
      primitiveTypeValidator.validateRequired(updateSpec, "updateSpec");
   }
}

// Stand-in for the absent com.vmware.vcde.ispublishing type VmodlEntityRef: only the members this project calls.
package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

import java.util.Objects;

/**
 * A reference to a published resource: its id and binding class. Equal by both.
 */
public class VmodlEntityRef {
   private final String resourceId;
   private final Class<? extends Structure> bindingClass;

   public VmodlEntityRef(String resourceId, Class<? extends Structure> bindingClass) {
      this.resourceId = resourceId;
      this.bindingClass = bindingClass;
   }

   public String getResourceId() {
      return resourceId;
   }

   public Class<? extends Structure> getBindingClass() {
      return bindingClass;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof VmodlEntityRef && Objects.equals(resourceId, ((VmodlEntityRef) obj).resourceId)
            && Objects.equals(bindingClass, ((VmodlEntityRef) obj).bindingClass);
   }

   @Override
   public int hashCode() {
      return Objects.hash(resourceId, bindingClass);
   }

   @Override
   public String toString() {
      return (bindingClass == null ? "?" : bindingClass.getName()) + ":" + resourceId;
   }
}

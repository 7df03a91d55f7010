// Stand-in for the absent com.vmware.vcde.ispublishing type ObjectContent: only the members this project calls.
package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

/**
 * The content of a published resource and its version (null when unversioned).
 */
public class ObjectContent {
   private final Structure structure;
   private final Long version;

   public ObjectContent(Structure structure) {
      this(structure, null);
   }

   public ObjectContent(Structure structure, Long version) {
      this.structure = structure;
      this.version = version;
   }

   public Structure getStructure() {
      return structure;
   }

   public Long getVersion() {
      return version;
   }
}

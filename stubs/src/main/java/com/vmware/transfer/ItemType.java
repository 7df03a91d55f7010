// Stand-in for the absent com.vmware.transfer type ItemType: only the members this project calls.
package com.vmware.transfer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * Kind of a transfer item.
 */
public final class ItemType extends ApiEnumeration<ItemType> {
   public static final ItemType FILE = new ItemType("FILE");
   public static final ItemType DISK = new ItemType("DISK");
   public static final ItemType OVF = new ItemType("OVF");
   public static final ItemType MANIFEST = new ItemType("MANIFEST");
   public static final ItemType SOURCE_OVA = new ItemType("SOURCE_OVA");
   private static final ItemType[] CONSTANTS = { FILE, DISK, OVF, MANIFEST, SOURCE_OVA };

   private ItemType(String name) {
      super(name);
   }

   /** The known constant of this name, else a new instance carrying the name. */
   @JsonCreator
   public static ItemType valueOf(String name) {
      for (ItemType c : CONSTANTS) {
         if (c.name().equals(name)) {
            return c;
         }
      }
      return new ItemType(name);
   }

   private Object readResolve() {
      return valueOf(name());
   }
}

// Stand-in for the absent com.vmware.ovf.hardware.model type Drive: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** A CD (ResourceType 15) or DVD (16) drive and its backing kind. */
public class Drive {
   private final String elementName;
   private final Type type;
   private final SubType subType;

   public Drive(String elementName, Type type, SubType subType) {
      this.elementName = elementName;
      this.type = type;
      this.subType = subType;
   }

   public String getElementName() {
      return elementName;
   }

   public Type getType() {
      return type;
   }

   public SubType getSubType() {
      return subType;
   }

   /** Drive kinds. */
   public enum Type {
      CDROM, DVD
   }

   /** Backing kinds, from the ResourceSubType or an image HostResource. */
   public enum SubType {
      ISO, ATAPI, PASSTHROUGH, REMOTE_ATAPI, REMOTE_PASSTHROUGH
   }
}

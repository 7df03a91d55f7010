// Stand-in for the absent com.vmware.ovf.hardware.model type DiskController: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** A disk controller (ResourceType 5, 6 or 20); the sub type is the ResourceSubType as given. */
public class DiskController {
   private final String elementName;
   private final Type type;
   private final String subType;

   public DiskController(String elementName, Type type, String subType) {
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

   public String getSubType() {
      return subType;
   }

   /** Controller kinds. */
   public enum Type {
      IDE, SCSI, SATA, NVME
   }
}

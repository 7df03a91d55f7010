// Stand-in for the absent com.vmware.ovf.hardware.model type Floppy: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** A floppy drive (ResourceType 14). */
public class Floppy {
   private final String elementName;
   private final Boolean startConnected;
   private final Type type;

   public Floppy(String elementName, Boolean startConnected, Type type) {
      this.elementName = elementName;
      this.startConnected = startConnected;
      this.type = type;
   }

   public String getElementName() {
      return elementName;
   }

   public Boolean getStartConnected() {
      return startConnected;
   }

   public Type getType() {
      return type;
   }

   /** Backing kinds. */
   public enum Type {
      IMAGE, DEVICE, REMOTE_DEVICE
   }
}

// Stand-in for the absent com.vmware.ovf.hardware.model type USBController: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** A USB controller (ResourceType 23); optional values are null when unset. */
public class USBController {
   private final Type type;
   private final Boolean autoConnect;
   private final Long ehciPciSlotNumber;
   private final Long pciSlotNumber;

   public USBController(Type type, Boolean autoConnect, Long ehciPciSlotNumber, Long pciSlotNumber) {
      this.type = type;
      this.autoConnect = autoConnect;
      this.ehciPciSlotNumber = ehciPciSlotNumber;
      this.pciSlotNumber = pciSlotNumber;
   }

   public Type getType() {
      return type;
   }

   public Boolean getAutoConnect() {
      return autoConnect;
   }

   public Long getEhciPciSlotNumber() {
      return ehciPciSlotNumber;
   }

   public Long getPciSlotNumber() {
      return pciSlotNumber;
   }

   /** Controller kinds, from the ResourceSubType. */
   public enum Type {
      UHCI, EHCI, XHCI
   }
}

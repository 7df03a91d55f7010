// Stand-in for the absent com.vmware.content.type.ovf type USBController: only the members this project calls.
package com.vmware.content.type.ovf;

import com.vmware.vapi.bindings.Structure;

/** USB controller of a VM template. */
public class USBController implements Structure {
   private String type;
   private Boolean autoConnect;
   private Long ehciPciSlotNumber;
   private Long pciSlotNumber;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Boolean getAutoConnect() {
      return autoConnect;
   }

   public void setAutoConnect(Boolean autoConnect) {
      this.autoConnect = autoConnect;
   }

   public Long getEhciPciSlotNumber() {
      return ehciPciSlotNumber;
   }

   public void setEhciPciSlotNumber(Long ehciPciSlotNumber) {
      this.ehciPciSlotNumber = ehciPciSlotNumber;
   }

   public Long getPciSlotNumber() {
      return pciSlotNumber;
   }

   public void setPciSlotNumber(Long pciSlotNumber) {
      this.pciSlotNumber = pciSlotNumber;
   }
}

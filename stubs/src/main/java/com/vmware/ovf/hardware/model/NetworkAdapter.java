// Stand-in for the absent com.vmware.ovf.hardware.model type NetworkAdapter: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** An ethernet adapter (ResourceType 10): its Connection, Address and AutomaticAllocation. */
public class NetworkAdapter {
   private final String elementName;
   private final String networkName;
   private final String macAddress;
   private final Boolean startConnected;

   public NetworkAdapter(String elementName, String networkName, String macAddress, Boolean startConnected) {
      this.elementName = elementName;
      this.networkName = networkName;
      this.macAddress = macAddress;
      this.startConnected = startConnected;
   }

   public String getElementName() {
      return elementName;
   }

   public String getNetworkName() {
      return networkName;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public Boolean getStartConnected() {
      return startConnected;
   }
}

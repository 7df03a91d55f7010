// Stand-in for the absent com.vmware.ovf.handler.ovf11 type NetworkSectionElement: only the members this project calls.
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/** NetworkSection: the logical networks the virtual systems connect to. */
public class NetworkSectionElement extends SectionElement {
   private final List<NetworkElement> networks = new ArrayList<>();

   public NetworkSectionElement(Element node) {
      super(node);
      for (Element network : EnvelopeUtils.children(node, "Network")) {
         String description = EnvelopeUtils.text(network, "Description");
         networks.add(new NetworkElement(EnvelopeUtils.attr(network, "name"),
               description == null ? null : new MsgElement(description)));
      }
   }

   public Collection<NetworkElement> getNetworks() {
      return networks;
   }

   /** A Network: its ovf:name and Description (null when absent). */
   public static class NetworkElement {
      private final String name;
      private final MsgElement description;

      NetworkElement(String name, MsgElement description) {
         this.name = name;
         this.description = description;
      }

      public String getName() {
         return name;
      }

      public MsgElement getDescription() {
         return description;
      }
   }
}

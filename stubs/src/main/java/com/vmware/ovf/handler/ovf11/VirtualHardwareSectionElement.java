// Stand-in for the absent com.vmware.ovf.handler.ovf11 type VirtualHardwareSectionElement: only the members this project calls.
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.SectionElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** VirtualHardwareSection: the hardware Items (Item, StorageItem, EthernetPortItem) of a system. */
public class VirtualHardwareSectionElement extends SectionElement {

   public VirtualHardwareSectionElement(Element node) {
      super(node);
   }

   /** The hardware item elements in document order. */
   public List<Element> getItems() {
      List<Element> items = new ArrayList<>();
      for (Element child : EnvelopeUtils.children(getNode(), null)) {
         if (child.getLocalName().endsWith("Item")) {
            items.add(child);
         }
      }
      return items;
   }
}

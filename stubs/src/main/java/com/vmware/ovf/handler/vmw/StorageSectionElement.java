// Stand-in for the absent com.vmware.ovf.handler.vmw type StorageSectionElement: only the members this project calls.
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.SectionElement;

import org.w3c.dom.Element;

/** Vendor StorageSection: the storage group a virtual system (collection) uses. */
public class StorageSectionElement extends SectionElement {

   public StorageSectionElement(Element node) {
      super(node);
   }

   /** The group attribute. */
   public String getGroup() {
      return EnvelopeUtils.attr(getNode(), "group");
   }
}

// Stand-in for the absent com.vmware.ovf.handler.vmw type StorageGroupSectionElement: only the members this project calls.
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

import org.w3c.dom.Element;

/** Vendor StorageGroupSection: a named storage policy group (id, name, Description). */
public class StorageGroupSectionElement extends SectionElement {

   public StorageGroupSectionElement(Element node) {
      super(node);
   }

   public String getId() {
      return EnvelopeUtils.attr(getNode(), "id");
   }

   /** The name attribute, else the Name element. */
   public String getName() {
      String name = EnvelopeUtils.attr(getNode(), "name");
      return name != null ? name : EnvelopeUtils.text(getNode(), "Name");
   }

   /** The Description, or null. */
   public MsgElement getDescription() {
      String text = EnvelopeUtils.text(getNode(), "Description");
      return text == null ? null : new MsgElement(text);
   }
}

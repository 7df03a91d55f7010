// Stand-in for the absent com.vmware.ovf.ost type VirtualSystemElement: only the members this project calls.
package com.vmware.ovf.ost;

import java.util.List;

import org.w3c.dom.Element;

/** A VirtualSystem of an envelope. */
public class VirtualSystemElement extends ContentElement {

   public VirtualSystemElement(Element node, MsgElement name, List<SectionElement> sections) {
      super(node, name, sections);
   }

   @Override
   public ContentElement copy() {
      return new VirtualSystemElement(getNode(), getName(), getSections());
   }
}

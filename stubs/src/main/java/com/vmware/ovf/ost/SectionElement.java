// Stand-in for the absent com.vmware.ovf.ost type SectionElement: only the members this project calls.
package com.vmware.ovf.ost;

import org.w3c.dom.Element;

/** A section of an envelope or a virtual system; kept with the descriptor element it came from. */
public class SectionElement {
   private final Element node;

   public SectionElement(Element node) {
      this.node = node;
   }

   /** The parsed DOM element of this section. */
   public Element getNode() {
      return node;
   }
}

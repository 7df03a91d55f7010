// Stand-in for the absent com.vmware.ovf.ost type StringsElement: only the members this project calls.
package com.vmware.ovf.ost;

import org.w3c.dom.Element;

/** A Strings element (localised messages) of an envelope, kept as parsed. */
public class StringsElement {
   private final Element node;

   public StringsElement(Element node) {
      this.node = node;
   }

   public Element getNode() {
      return node;
   }
}

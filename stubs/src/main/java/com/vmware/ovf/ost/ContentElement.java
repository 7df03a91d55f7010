// Stand-in for the absent com.vmware.ovf.ost type ContentElement: only the members this project calls.
package com.vmware.ovf.ost;

import java.util.List;

import org.w3c.dom.Element;

/** The content of an envelope: a virtual system or a collection of them. */
public abstract class ContentElement extends NodeElement {
   private final Element node;
   private final MsgElement name;

   protected ContentElement(Element node, MsgElement name, List<SectionElement> sections) {
      super(sections);
      this.node = node;
      this.name = name;
   }

   public Element getNode() {
      return node;
   }

   /** The Name element, or the ovf:id when the descriptor gives no name. */
   public MsgElement getName() {
      return name;
   }

   /** A copy of this content tree (the parsed DOM elements are shared). */
   public abstract ContentElement copy();

   void dump(StringBuilder sb, String prefix, String indent) {
      sb.append(prefix).append(node.getLocalName()).append(' ').append(name.getText()).append('\n');
      dumpSections(sb, prefix + indent);
   }
}

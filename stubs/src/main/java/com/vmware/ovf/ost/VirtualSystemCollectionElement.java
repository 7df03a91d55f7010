// Stand-in for the absent com.vmware.ovf.ost type VirtualSystemCollectionElement: only the members this project calls.
package com.vmware.ovf.ost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/** A VirtualSystemCollection (vApp) with its child systems and collections. */
public class VirtualSystemCollectionElement extends ContentElement {
   private final List<ContentElement> children;

   public VirtualSystemCollectionElement(Element node, MsgElement name, List<SectionElement> sections,
                                         List<ContentElement> children) {
      super(node, name, sections);
      this.children = Collections.unmodifiableList(new ArrayList<>(children));
   }

   public Collection<ContentElement> getChildren() {
      return children;
   }

   @Override
   public ContentElement copy() {
      List<ContentElement> copies = new ArrayList<>();
      for (ContentElement child : children) {
         copies.add(child.copy());
      }
      return new VirtualSystemCollectionElement(getNode(), getName(), getSections(), copies);
   }

   @Override
   void dump(StringBuilder sb, String prefix, String indent) {
      super.dump(sb, prefix, indent);
      for (ContentElement child : children) {
         child.dump(sb, prefix + indent, indent);
      }
   }
}

// Stand-in for the absent com.vmware.ovf.ost type NodeElement: only the members this project calls.
package com.vmware.ovf.ost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An element that carries sections: the envelope or a virtual system (collection). */
public abstract class NodeElement {
   private final List<SectionElement> sections;

   protected NodeElement(List<SectionElement> sections) {
      this.sections = Collections.unmodifiableList(new ArrayList<>(sections));
   }

   public List<SectionElement> getSections() {
      return sections;
   }

   /** The first section of the given type, or null. */
   public <T extends SectionElement> T findSection(Class<T> type) {
      for (SectionElement section : sections) {
         if (type.isInstance(section)) {
            return type.cast(section);
         }
      }
      return null;
   }

   void dumpSections(StringBuilder sb, String prefix) {
      for (SectionElement section : sections) {
         sb.append(prefix).append(section.getClass().getSimpleName()).append(' ')
               .append(section.getNode().getLocalName()).append('\n');
      }
   }
}

// Stand-in for the absent com.vmware.ovf.handler type OvfSectionHandler: only the members this project calls.
package com.vmware.ovf.handler;

import com.vmware.ovf.ost.SectionElement;

import java.util.function.Function;

import org.w3c.dom.Element;

/** Turns section elements of one name (in one namespace, or any for null) into typed sections. */
public class OvfSectionHandler {
   private final String namespace;
   private final String localName;
   private final Function<Element, SectionElement> factory;

   public OvfSectionHandler(String namespace, String localName, Function<Element, SectionElement> factory) {
      this.namespace = namespace;
      this.localName = localName;
      this.factory = factory;
   }

   /** Whether this handler reads a section of the given namespace and (type) name. */
   public boolean handles(String sectionNamespace, String sectionName) {
      return localName.equals(sectionName) && (namespace == null || namespace.equals(sectionNamespace));
   }

   public SectionElement create(Element element) {
      return factory.apply(element);
   }
}

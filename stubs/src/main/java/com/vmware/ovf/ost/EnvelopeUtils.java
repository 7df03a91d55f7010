// Stand-in for the absent com.vmware.ovf.ost type EnvelopeUtils: only the members this project calls.
package com.vmware.ovf.ost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Lookups in the envelope tree, and DOM helpers that match by local name in any namespace. */
public final class EnvelopeUtils {

   private EnvelopeUtils() {
   }

   /** Every VirtualSystem of the envelope, nested ones included, depth-first. */
   public static Collection<VirtualSystemElement> getVirtualSystemElements(EnvelopeElement envelope) {
      List<VirtualSystemElement> result = new ArrayList<>();
      collect(envelope.getContent(), result);
      return result;
   }

   private static void collect(ContentElement content, List<VirtualSystemElement> result) {
      if (content instanceof VirtualSystemElement) {
         result.add((VirtualSystemElement) content);
      } else if (content instanceof VirtualSystemCollectionElement) {
         for (ContentElement child : ((VirtualSystemCollectionElement) content).getChildren()) {
            collect(child, result);
         }
      }
   }

   /** The sections of the given type on the node; with recursive, also those of its content below. */
   public static <T extends SectionElement> List<T> getSections(NodeElement node, Class<T> type, boolean recursive) {
      List<T> result = new ArrayList<>();
      for (SectionElement section : node.getSections()) {
         if (type.isInstance(section)) {
            result.add(type.cast(section));
         }
      }
      if (recursive) {
         if (node instanceof EnvelopeElement && ((EnvelopeElement) node).getContent() != null) {
            result.addAll(getSections(((EnvelopeElement) node).getContent(), type, true));
         } else if (node instanceof VirtualSystemCollectionElement) {
            for (ContentElement child : ((VirtualSystemCollectionElement) node).getChildren()) {
               result.addAll(getSections(child, type, true));
            }
         }
      }
      return result;
   }

   /** The value of the first attribute with this local name in any namespace, or null. */
   public static String attr(Element element, String localName) {
      NamedNodeMap attributes = element.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
         Attr attr = (Attr) attributes.item(i);
         String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
         if (name.equals(localName) && !"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
            return attr.getValue();
         }
      }
      return null;
   }

   /** The child elements with this local name (all child elements for null). */
   public static List<Element> children(Element element, String localName) {
      List<Element> result = new ArrayList<>();
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
            result.add((Element) n);
         }
      }
      return result;
   }

   /** The first child element with this local name, or null. */
   public static Element child(Element element, String localName) {
      List<Element> found = children(element, localName);
      return found.isEmpty() ? null : found.get(0);
   }

   /** The trimmed text of the first child element with this local name, or null. */
   public static String text(Element element, String localName) {
      Element child = child(element, localName);
      return child == null ? null : child.getTextContent().trim();
   }
}

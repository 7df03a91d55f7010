// Stand-in for the absent com.vmware.ovf type OvfParser: only the members this project calls.
package com.vmware.ovf;

import com.vmware.ovf.handler.OvfSectionHandler;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeElement.References;
import com.vmware.ovf.ost.EnvelopeElement.References.FileElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;
import com.vmware.ovf.ost.StringsElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads an OVF 1.x/2.x descriptor with a namespace-aware DOM parser into the element tree, and
 * writes a tree back as descriptor text by updating a copy of the DOM it was parsed from.
 * Flags (factory properties): isParserLax turns a missing References or Info into a warning,
 * isUnhandledSectionLax does so for required extension sections no handler knows,
 * forceOvfAttributes accepts only namespace-qualified OVF attributes, and isGeneratorLax lets
 * generate write sections no handler knows.
 */
public class OvfParser {
   private static final String PREFIX = "com.vmware.ovf.parser.";
   private static final String[][] REQUIRED = {{"Network", "name"}, {"Configuration", "id"},
         {"Disk", "diskId"}, {"Disk", "capacity"}};
   private final Map<String, Object> properties;

   OvfParser(Map<String, Object> properties) {
      this.properties = properties;
   }

   private boolean flag(String name) {
      return Boolean.TRUE.equals(properties.get(PREFIX + name));
   }

   /** Parses the descriptor; the result is null when there are errors. */
   public OvfResult<EnvelopeElement> parse(InputStream in, List<OvfSectionHandler> handlers) {
      Run run = new Run(handlers);
      EnvelopeElement envelope = null;
      try {
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            data.write(buffer, 0, n);
         }
         Document doc = run.documentBuilder().parse(new ByteArrayInputStream(data.toByteArray()));
         envelope = run.envelope(doc.getDocumentElement());
      } catch (SAXParseException e) {
         run.issue(true, OvfError.PARSE_ERROR, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), e);
      } catch (IOException e) {
         run.issue(true, OvfError.IO_ERROR, "The descriptor cannot be read: " + e.getMessage(), -1, -1,
               new OvfException(e.getMessage(), e));
      } catch (Exception e) {
         run.issue(true, OvfError.PARSE_ERROR, String.valueOf(e.getMessage()), -1, -1, e);
      }
      return new OvfResult<>(run.errors.isEmpty() ? envelope : null, run.errors, run.warnings);
   }

   /** Writes the envelope as descriptor text; the result is null when there are errors. */
   public OvfResult<String> generate(EnvelopeElement envelope, List<OvfSectionHandler> handlers) {
      Run run = new Run(handlers);
      String text = null;
      try {
         text = run.generate(envelope);
      } catch (Exception e) {
         run.issue(true, OvfError.GENERATE_ERROR, String.valueOf(e.getMessage()), -1, -1, e);
      }
      return new OvfResult<>(run.errors.isEmpty() ? text : null, run.errors, run.warnings);
   }

   /** The state of one parse or generate call. */
   private final class Run {
      private final List<OvfSectionHandler> handlers;
      private final List<OvfIssue> errors = new ArrayList<>();
      private final List<OvfIssue> warnings = new ArrayList<>();
      private String ns;

      Run(List<OvfSectionHandler> handlers) {
         this.handlers = handlers;
      }

      void issue(boolean error, OvfError kind, String message, int line, int column, Throwable cause) {
         (error ? errors : warnings).add(new OvfIssue(kind, message, line, column, cause));
      }

      void issue(boolean error, OvfError kind, String message) {
         issue(error, kind, message, -1, -1, null);
      }

      DocumentBuilder documentBuilder() throws Exception {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         factory.setXIncludeAware(false);
         factory.setExpandEntityReferences(false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
               issue(false, OvfError.PARSE_ERROR, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), e);
            }

            @Override
            public void error(SAXParseException e) throws SAXException {
               throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException {
               throw e;
            }
         });
         return builder;
      }

      /** An OVF attribute: namespace-qualified, or unqualified unless forceOvfAttributes. */
      String ovfAttr(Element e, String name) {
         Attr attr = e.getAttributeNodeNS(ns, name);
         if (attr == null && !flag("forceOvfAttributes")) {
            attr = e.getAttributeNodeNS(null, name);
         }
         return attr == null ? null : attr.getValue();
      }

      /** The local name, or for a generic Section/Content the name its xsi:type gives. */
      String typeName(Element e) {
         String name = e.getLocalName();
         String type = e.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
         if (("Section".equals(name) || "Content".equals(name)) && !type.isEmpty()) {
            name = type.substring(type.indexOf(':') + 1);
            if (name.endsWith("_Type")) {
               name = name.substring(0, name.length() - 5);
            }
         }
         return name;
      }

      boolean isContent(Element e) {
         String type = typeName(e);
         return ns.equals(e.getNamespaceURI())
               && ("VirtualSystem".equals(type) || "VirtualSystemCollection".equals(type));
      }

      EnvelopeElement envelope(Element root) {
         Ovf version = Ovf.forNamespace(root.getNamespaceURI());
         if (version == null || !"Envelope".equals(root.getLocalName())) {
            issue(true, OvfError.PARSE_ERROR, "The document is not an OVF envelope: root element "
                  + root.getTagName() + " in namespace " + root.getNamespaceURI());
            return null;
         }
         ns = version.getNamespace();
         NodeList all = root.getElementsByTagNameNS(ns, "*");
         for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            for (String[] required : REQUIRED) {
               if (required[0].equals(e.getLocalName()) && ovfAttr(e, required[1]) == null) {
                  issue(true, OvfError.MISSING_VALUE, required[0] + " element is missing the required attribute " + required[1]);
               }
            }
         }
         EnvelopeElement.Builder builder = EnvelopeElement.builder().location(root);
         boolean hasReferences = false;
         ContentElement content = null;
         for (Element child : EnvelopeUtils.children(root, null)) {
            boolean inNs = ns.equals(child.getNamespaceURI());
            if (inNs && "References".equals(child.getLocalName())) {
               hasReferences = true;
               builder.references(references(child));
            } else if (isContent(child)) {
               if (content != null) {
                  issue(true, OvfError.INVALID_VALUE, "The envelope has more than one VirtualSystem or VirtualSystemCollection");
               }
               content = content(child);
            } else if (inNs && "Strings".equals(child.getLocalName())) {
               builder.strings(new StringsElement(child));
            } else {
               builder.section(section(child));
            }
         }
         if (!hasReferences) {
            issue(!flag("isParserLax"), OvfError.MISSING_VALUE, "The envelope has no References element");
         }
         NamedNodeMap attributes = root.getAttributes();
         for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            String local = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
            if (XMLConstants.XML_NS_URI.equals(attr.getNamespaceURI()) && "lang".equals(local)) {
               builder.xmllang(attr.getValue());
            } else if (ns.equals(attr.getNamespaceURI()) && "required".equals(local)) {
               builder.required(!"false".equals(attr.getValue()));
            } else {
               builder.attribute(new QName(attr.getNamespaceURI() == null ? XMLConstants.NULL_NS_URI
                     : attr.getNamespaceURI(), local, attr.getPrefix() == null ? "" : attr.getPrefix()), attr.getValue());
            }
         }
         StringBuilder text = new StringBuilder();
         for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
               text.append(n.getNodeValue());
            }
         }
         builder.tagValue(text.toString().trim().isEmpty() ? null : text.toString().trim());
         if (content == null) {
            issue(true, OvfError.MISSING_VALUE, "The envelope has no VirtualSystem or VirtualSystemCollection");
            return null;
         }
         try {
            return builder.content(content).build();
         } catch (OvfException e) {
            issue(true, OvfError.INVALID_VALUE, e.getMessage(), -1, -1, e);
            return null;
         }
      }

      References references(Element element) {
         References.Builder builder = References.builder();
         for (Element file : EnvelopeUtils.children(element, "File")) {
            try {
               builder.file(FileElement.builder().id(ovfAttr(file, "id")).href(ovfAttr(file, "href"))
                     .size(number(file, "size")).chunkSize(number(file, "chunkSize"))
                     .gzipCompression("gzip".equals(ovfAttr(file, "compression"))).build());
            } catch (OvfException e) {
               issue(true, OvfError.MISSING_VALUE, e.getMessage(), -1, -1, e);
            }
         }
         try {
            return builder.build();
         } catch (OvfException e) {
            issue(true, OvfError.INVALID_VALUE, e.getMessage(), -1, -1, e);
            return null;
         }
      }

      long number(Element e, String name) {
         String value = ovfAttr(e, name);
         try {
            return value == null ? -1L : Long.parseLong(value.trim());
         } catch (NumberFormatException x) {
            issue(true, OvfError.INVALID_VALUE, e.getLocalName() + " attribute " + name + " is not a number: " + value);
            return -1L;
         }
      }

      ContentElement content(Element element) {
         boolean collection = "VirtualSystemCollection".equals(typeName(element));
         String id = ovfAttr(element, "id");
         if (id == null) {
            issue(true, OvfError.MISSING_VALUE, typeName(element) + " element is missing the required attribute id");
         }
         List<SectionElement> sections = new ArrayList<>();
         List<ContentElement> children = new ArrayList<>();
         for (Element child : EnvelopeUtils.children(element, null)) {
            String type = typeName(child);
            if (ns.equals(child.getNamespaceURI()) && ("Info".equals(type) || "Name".equals(type))) {
               continue;
            }
            if (isContent(child)) {
               if (collection) {
                  children.add(content(child));
               } else {
                  issue(true, OvfError.INVALID_VALUE, "VirtualSystem " + id + " contains a " + type);
               }
            } else {
               sections.add(section(child));
            }
         }
         if (EnvelopeUtils.child(element, "Info") == null) {
            issue(!flag("isParserLax"), OvfError.MISSING_VALUE, typeName(element) + " " + id + " has no Info element");
         }
         String name = EnvelopeUtils.text(element, "Name");
         MsgElement msg = new MsgElement(name != null ? name : id);
         return collection ? new VirtualSystemCollectionElement(element, msg, sections, children)
               : new VirtualSystemElement(element, msg, sections);
      }

      SectionElement section(Element element) {
         String type = typeName(element);
         for (OvfSectionHandler handler : handlers) {
            if (handler.handles(element.getNamespaceURI(), type)) {
               return handler.create(element);
            }
         }
         if (!ns.equals(element.getNamespaceURI()) && !"false".equals(ovfAttr(element, "required"))) {
            issue(!flag("isUnhandledSectionLax"), OvfError.UNHANDLED_SECTION,
                  "The required section " + element.getTagName() + " is not supported");
         }
         return new SectionElement(element);
      }

      String generate(EnvelopeElement envelope) throws Exception {
         ns = envelope.getQName().getNamespaceURI();
         Document doc = documentBuilder().newDocument();
         doc.setXmlStandalone(true);
         Element source = envelope.getLocation();
         Map<Node, Node> copies = new IdentityHashMap<>();
         Element root;
         if (source != null) {
            root = (Element) doc.importNode(source, true);
            NodeList from = source.getChildNodes();
            NodeList to = root.getChildNodes();
            for (int i = 0; i < from.getLength(); i++) {
               copies.put(from.item(i), to.item(i));
            }
         } else {
            root = doc.createElementNS(ns, "ovf:Envelope");
         }
         doc.appendChild(root);
         for (Map.Entry<QName, String> attr : envelope.getAnyAttributes().entrySet()) {
            QName name = attr.getKey();
            root.setAttributeNS(name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI(),
                  name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ":" + name.getLocalPart(),
                  attr.getValue());
         }
         String prefix = root.lookupPrefix(ns);
         if (prefix == null) {
            prefix = "ovf";
            root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ovf", ns);
         }
         if (envelope.getXmlLang() != null) {
            root.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", envelope.getXmlLang());
         } else {
            root.removeAttributeNS(XMLConstants.XML_NS_URI, "lang");
         }
         setOvfAttr(root, prefix, "required", envelope.isRequired() ? null : "false");

         List<Node> wanted = new ArrayList<>();
         Element references = null;
         if (source != null) {
            for (Element child : EnvelopeUtils.children(source, "References")) {
               references = ns.equals(child.getNamespaceURI()) ? (Element) copies.get(child) : references;
            }
         }
         if (references == null) {
            references = doc.createElementNS(ns, prefix + ":References");
         }
         writeFiles(doc, references, prefix, envelope.getReferences());
         wanted.add(references);
         for (SectionElement section : envelope.getSections()) {
            if (!flag("isGeneratorLax") && section.getClass() == SectionElement.class
                  && !ns.equals(section.getNode().getNamespaceURI())) {
               issue(true, OvfError.GENERATE_ERROR, "No handler writes the section " + section.getNode().getTagName());
            }
            wanted.add(copies.containsKey(section.getNode()) ? copies.get(section.getNode()) : doc.importNode(section.getNode(), true));
         }
         Node content = envelope.getContent().getNode();
         wanted.add(copies.containsKey(content) ? copies.get(content) : doc.importNode(content, true));
         for (StringsElement strings : envelope.getStrings()) {
            wanted.add(copies.containsKey(strings.getNode()) ? copies.get(strings.getNode()) : doc.importNode(strings.getNode(), true));
         }
         for (Element child : EnvelopeUtils.children(root, null)) {
            if (!wanted.contains(child)) {
               root.removeChild(child);
            }
         }
         Node next = null;
         for (int i = wanted.size() - 1; i >= 0; i--) {
            if (wanted.get(i).getParentNode() != root) {
               root.insertBefore(wanted.get(i), next);
            }
            next = wanted.get(i);
         }
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         StringWriter out = new StringWriter();
         transformer.transform(new DOMSource(doc), new StreamResult(out));
         return out.toString();
      }

      /** Updates the File children in place: known ids rewritten, others removed, new ones added. */
      void writeFiles(Document doc, Element references, String prefix, References model) {
         Map<String, FileElement> files = new LinkedHashMap<>();
         if (model != null) {
            for (FileElement file : model.getFiles()) {
               files.put(file.getId(), file);
            }
         }
         for (Element element : EnvelopeUtils.children(references, "File")) {
            FileElement file = files.remove(ovfAttr(element, "id"));
            if (file == null) {
               references.removeChild(element);
            } else {
               writeFile(element, prefix, file);
            }
         }
         for (FileElement file : files.values()) {
            Element element = doc.createElementNS(ns, prefix + ":File");
            references.appendChild(element);
            writeFile(element, prefix, file);
         }
      }

      void writeFile(Element element, String prefix, FileElement file) {
         setOvfAttr(element, prefix, "id", file.getId());
         setOvfAttr(element, prefix, "href", file.getHref());
         setOvfAttr(element, prefix, "size", file.getSize() < 0 ? null : String.valueOf(file.getSize()));
         setOvfAttr(element, prefix, "chunkSize", file.getChunkSize() < 0 ? null : String.valueOf(file.getChunkSize()));
         if (file.gzipCompression()) {
            setOvfAttr(element, prefix, "compression", "gzip");
         } else if ("gzip".equals(ovfAttr(element, "compression"))) {
            setOvfAttr(element, prefix, "compression", null);
         }
      }

      /** Sets (or removes, for null) an OVF attribute, keeping the form it already has. */
      void setOvfAttr(Element element, String prefix, String name, String value) {
         Attr attr = element.getAttributeNodeNS(ns, name);
         if (attr == null) {
            attr = element.getAttributeNodeNS(null, name);
         }
         if (value == null) {
            if (attr != null) {
               element.removeAttributeNode(attr);
            }
         } else if (attr != null) {
            attr.setValue(value);
         } else {
            element.setAttributeNS(ns, prefix + ":" + name, value);
         }
      }
   }
}

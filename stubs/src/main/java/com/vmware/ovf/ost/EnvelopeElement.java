// Stand-in for the absent com.vmware.ovf.ost type EnvelopeElement: only the members this project calls.
package com.vmware.ovf.ost;

import com.vmware.ovf.Ovf;
import com.vmware.ovf.OvfException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The root of an OVF descriptor: file references, sections, the content and Strings. The location
 * is the parsed Envelope DOM element (null for an envelope built from scratch); the generator
 * updates a copy of it.
 */
public class EnvelopeElement extends NodeElement {
   private final QName qName;
   private final References references;
   private final ContentElement content;
   private final List<StringsElement> strings;
   private final String xmlLang;
   private final String tagValue;
   private final Element location;
   private final boolean required;
   private final Map<QName, String> anyAttributes;

   private EnvelopeElement(Builder b, QName qName) {
      super(b.sections);
      this.qName = qName;
      this.references = b.references;
      this.content = b.content;
      this.strings = Collections.unmodifiableList(new ArrayList<>(b.strings));
      this.xmlLang = b.xmlLang;
      this.tagValue = b.tagValue;
      this.location = b.location;
      this.required = b.required;
      this.anyAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(b.attributes));
   }

   public static Builder builder() {
      return new Builder();
   }

   public QName getQName() {
      return qName;
   }

   public References getReferences() {
      return references;
   }

   public ContentElement getContent() {
      return content;
   }

   public Collection<StringsElement> getStrings() {
      return strings;
   }

   public String getXmlLang() {
      return xmlLang;
   }

   public String getTagValue() {
      return tagValue;
   }

   public Element getLocation() {
      return location;
   }

   public boolean isRequired() {
      return required;
   }

   /** The other attributes of the Envelope element (namespace declarations included). */
   public Map<QName, String> getAnyAttributes() {
      return anyAttributes;
   }

   /** Writes an outline of the tree, one element a line, nested levels indented by indent. */
   public void dump(StringBuilder sb, String indent) {
      sb.append("Envelope ").append(qName).append('\n');
      for (References.FileElement file : references.getFiles()) {
         sb.append(indent).append("File ").append(file.getId()).append(' ').append(file.getHref())
               .append(" size=").append(file.getSize()).append('\n');
      }
      dumpSections(sb, indent);
      if (content != null) {
         content.dump(sb, indent, indent);
      }
   }

   /** Builds an envelope; its namespace is that of the location, else of the current OVF context. */
   public static final class Builder {
      private References references = new References(Collections.<References.FileElement>emptyList());
      private final List<SectionElement> sections = new ArrayList<>();
      private ContentElement content;
      private final List<StringsElement> strings = new ArrayList<>();
      private String xmlLang;
      private String tagValue;
      private Element location;
      private boolean required = true;
      private final Map<QName, String> attributes = new LinkedHashMap<>();

      public Builder references(References references) {
         this.references = references;
         return this;
      }

      public Builder section(SectionElement section) {
         sections.add(section);
         return this;
      }

      public Builder content(ContentElement content) {
         this.content = content;
         return this;
      }

      public Builder strings(StringsElement element) {
         strings.add(element);
         return this;
      }

      public Builder xmllang(String lang) {
         this.xmlLang = lang;
         return this;
      }

      public Builder tagValue(String value) {
         this.tagValue = value;
         return this;
      }

      public Builder location(Element element) {
         this.location = element;
         return this;
      }

      public Builder required(boolean value) {
         this.required = value;
         return this;
      }

      public Builder attribute(QName name, String value) {
         attributes.put(name, value);
         return this;
      }

      public EnvelopeElement build() throws OvfException {
         if (content == null) {
            throw new OvfException("The envelope has no VirtualSystem or VirtualSystemCollection");
         }
         String ns;
         if (location != null) {
            ns = location.getNamespaceURI();
         } else {
            ns = (Ovf.getContext() != null ? Ovf.getContext() : Ovf.Ovf1.getInstance()).getNamespace();
         }
         return new EnvelopeElement(this, new QName(ns, "Envelope"));
      }
   }

   /** The References element: the files the descriptor refers to. */
   public static final class References {
      private final List<FileElement> files;

      private References(List<FileElement> files) {
         this.files = Collections.unmodifiableList(new ArrayList<>(files));
      }

      public static Builder builder() {
         return new Builder();
      }

      public Collection<FileElement> getFiles() {
         return files;
      }

      /** Builds References; file ids must be unique. */
      public static final class Builder {
         private final List<FileElement> files = new ArrayList<>();

         public Builder file(FileElement file) {
            files.add(file);
            return this;
         }

         public References build() throws OvfException {
            Set<String> ids = new HashSet<>();
            for (FileElement file : files) {
               if (!ids.add(file.getId())) {
                  throw new OvfException("Duplicate file id " + file.getId() + " in References");
               }
            }
            return new References(files);
         }
      }

      /** A File reference; size and chunk size are -1 when not given. */
      public static final class FileElement {
         private final String id;
         private final String href;
         private final long size;
         private final long chunkSize;
         private final boolean gzip;

         private FileElement(Builder b) {
            this.id = b.id;
            this.href = b.href;
            this.size = b.size;
            this.chunkSize = b.chunkSize;
            this.gzip = b.gzip;
         }

         public static Builder builder() {
            return new Builder();
         }

         public String getId() {
            return id;
         }

         public String getHref() {
            return href;
         }

         public long getSize() {
            return size;
         }

         public long getChunkSize() {
            return chunkSize;
         }

         /** True when the file is gzip compressed (ovf:compression="gzip"). */
         public boolean gzipCompression() {
            return gzip;
         }

         /** Builds a File; id and href are required. */
         public static final class Builder {
            private String id;
            private String href;
            private long size = -1L;
            private long chunkSize = -1L;
            private boolean gzip;

            public Builder id(String value) {
               this.id = value;
               return this;
            }

            public Builder href(String value) {
               this.href = value;
               return this;
            }

            public Builder size(long value) {
               this.size = value;
               return this;
            }

            public Builder chunkSize(long value) {
               this.chunkSize = value;
               return this;
            }

            public Builder gzipCompression(boolean value) {
               this.gzip = value;
               return this;
            }

            public FileElement build() throws OvfException {
               if (id == null || id.isEmpty()) {
                  throw new OvfException("File element is missing the required attribute id");
               }
               if (href == null || href.isEmpty()) {
                  throw new OvfException("File element " + id + " is missing the required attribute href");
               }
               return new FileElement(this);
            }
         }
      }
   }
}

// Stand-in for the absent com.vmware.vapi.is type SerializerFactory: only the members this project calls.
package com.vmware.vapi.is;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Creates the parts of an XML serialisation: serialiser, output (UTF-8) and document settings.
 */
public class SerializerFactory {
   public Serializer createSerializer() {
      return new Serializer();
   }

   public XmlOutputHandler createXmlOutputHandler(OutputStream out) throws XMLStreamException {
      return new XmlOutputHandler(XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"));
   }

   public DocumentConfig createDocumentConfig(long revision, String serverGuid) {
      return new DocumentConfig(revision, serverGuid);
   }
}

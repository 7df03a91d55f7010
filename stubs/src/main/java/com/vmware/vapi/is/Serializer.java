// Stand-in for the absent com.vmware.vapi.is type Serializer: only the members this project calls.
package com.vmware.vapi.is;

import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.vapi.bindings.Structure;

/**
 * Writes a structure as an XML document: a root element named after the structure's class, with
 * revision and serverGuid attributes, and one element per bean property (Jackson reads the bean;
 * list entries become "item" elements, null properties are left out).
 */
public class Serializer {
   private static final ObjectMapper MAPPER = new ObjectMapper()
         .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
         .setSerializationInclusion(JsonInclude.Include.NON_NULL);

   public void serialize(Structure structure, XmlOutputHandler output, DocumentConfig config)
         throws XMLStreamException {
      XMLStreamWriter writer = output.writer;
      writer.writeStartDocument("UTF-8", "1.0");
      writer.writeStartElement(structure.getClass().getCanonicalName());
      writer.writeAttribute("revision", Long.toString(config.revision));
      if (config.serverGuid != null) {
         writer.writeAttribute("serverGuid", config.serverGuid);
      }
      writeContent(writer, MAPPER.<JsonNode>valueToTree(structure));
      writer.writeEndElement();
      writer.writeEndDocument();
      writer.flush();
   }

   private static void writeContent(XMLStreamWriter writer, JsonNode node) throws XMLStreamException {
      if (node.isObject()) {
         for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            writeElement(writer, field.getKey(), field.getValue());
         }
      } else if (node.isArray()) {
         for (JsonNode item : node) {
            writeElement(writer, "item", item);
         }
      } else if (!node.isNull()) {
         writer.writeCharacters(node.asText());
      }
   }

   private static void writeElement(XMLStreamWriter writer, String name, JsonNode node)
         throws XMLStreamException {
      writer.writeStartElement(name);
      writeContent(writer, node);
      writer.writeEndElement();
   }
}

// Stand-in for the absent com.vmware.vapi.is type XmlOutputHandler: only the members this project calls.
package com.vmware.vapi.is;

import javax.xml.stream.XMLStreamWriter;

/**
 * Where a serialiser writes its XML.
 */
public class XmlOutputHandler {
   final XMLStreamWriter writer;

   XmlOutputHandler(XMLStreamWriter writer) {
      this.writer = writer;
   }
}

// Stand-in for the absent com.vmware.ovf.hardware.convert type DefaultHardwareConverterContext: only the members this project calls.
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.SectionElement;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** Resolves disks through the DiskSection of the envelope. */
public class DefaultHardwareConverterContext implements HardwareConverterContext {
   private final Map<String, Element> disks = new HashMap<>();

   public DefaultHardwareConverterContext(EnvelopeElement envelope) {
      for (SectionElement section : envelope.getSections()) {
         if ("DiskSection".equals(section.getNode().getLocalName())) {
            for (Element disk : EnvelopeUtils.children(section.getNode(), "Disk")) {
               disks.put(EnvelopeUtils.attr(disk, "diskId"), disk);
            }
         }
      }
   }

   @Override
   public Element findDisk(String hostResource) {
      int slash = hostResource.lastIndexOf('/');
      boolean isDisk = hostResource.startsWith("ovf:/disk/") || hostResource.startsWith("/disk/");
      return isDisk ? disks.get(hostResource.substring(slash + 1)) : null;
   }
}

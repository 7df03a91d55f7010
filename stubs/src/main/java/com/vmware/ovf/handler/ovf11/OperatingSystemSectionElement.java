// Stand-in for the absent com.vmware.ovf.handler.ovf11 type OperatingSystemSectionElement: only the members this project calls.
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.MsgElement;
import com.vmware.ovf.ost.SectionElement;

import org.w3c.dom.Element;

/** OperatingSystemSection: the guest OS description and the hypervisor's guest type attribute. */
public class OperatingSystemSectionElement extends SectionElement {

   public OperatingSystemSectionElement(Element node) {
      super(node);
   }

   /** The osType attribute (vendor namespace), or null. */
   public String getVmxOsType() {
      return EnvelopeUtils.attr(getNode(), "osType");
   }

   /** The Description; its text is null when the section has none. */
   public MsgElement getDescription() {
      return new MsgElement(EnvelopeUtils.text(getNode(), "Description"));
   }
}

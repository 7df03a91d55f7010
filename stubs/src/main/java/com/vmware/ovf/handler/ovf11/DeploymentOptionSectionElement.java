// Stand-in for the absent com.vmware.ovf.handler.ovf11 type DeploymentOptionSectionElement: only the members this project calls.
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.SectionElement;

import java.util.List;

import org.w3c.dom.Element;

/** DeploymentOptionSection: the named configurations of the package. */
public class DeploymentOptionSectionElement extends SectionElement {

   public DeploymentOptionSectionElement(Element node) {
      super(node);
   }

   /** The id of the Configuration marked default, else of the first one, else "". */
   public String getDefaultConfigurationId() {
      List<Element> configurations = EnvelopeUtils.children(getNode(), "Configuration");
      for (Element configuration : configurations) {
         if ("true".equals(EnvelopeUtils.attr(configuration, "default"))) {
            return EnvelopeUtils.attr(configuration, "id");
         }
      }
      String first = configurations.isEmpty() ? null : EnvelopeUtils.attr(configurations.get(0), "id");
      return first == null ? "" : first;
   }
}

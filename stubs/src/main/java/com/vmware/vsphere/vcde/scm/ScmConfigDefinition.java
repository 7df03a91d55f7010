// Stand-in for the absent com.vmware.vsphere.vcde.scm type ScmConfigDefinition: only the members this project calls.
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;

/**
 * A service's configuration definition, with a check of each value before it is set.
 */
public interface ScmConfigDefinition {
   ConfigurationDefinition getDefintion();

   boolean validate(String key, Object value);
}

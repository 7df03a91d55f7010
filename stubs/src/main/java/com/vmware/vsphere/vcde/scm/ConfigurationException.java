// Stand-in for the absent com.vmware.vsphere.vcde.scm type ConfigurationException: only the members this project calls.
package com.vmware.vsphere.vcde.scm;

/**
 * A configuration value was rejected or could not be stored.
 */
public class ConfigurationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConfigurationException(String message) {
      super(message);
   }
}

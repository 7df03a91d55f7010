// Stand-in for the absent com.vmware.vsphere.vcde.scm type RemoteConfigurationReadyEvent: only the members this project calls.
package com.vmware.vsphere.vcde.scm;

import org.springframework.context.ApplicationEvent;

/**
 * Published once the service configuration can be read.
 */
public class RemoteConfigurationReadyEvent extends ApplicationEvent {
   private static final long serialVersionUID = 1L;

   public RemoteConfigurationReadyEvent(Object source) {
      super(source);
   }
}

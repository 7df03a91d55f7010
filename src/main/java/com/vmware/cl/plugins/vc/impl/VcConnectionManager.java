/*
 * Spring service that hands out vCenter VIM handles borrowed from the injected factory. It first
 * initialises the static HTTP configuration from the injected connection and trust-manager
 * settings.
 */
package com.vmware.cl.plugins.vc.impl;

import com.vmware.vcloud.vlsi.core.HttpConfigurationFactory;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcConnectionManager {

   @Autowired
   private TrustManagerConfigurationService trustManagerConfigurationService;

   @Autowired
   private ConnectionConfiguration connectionConfiguration;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * This runs after field injection, so both configuration beans are already set when
    * HttpConfigurationFactory is initialised.
    */
   @PostConstruct
   private void init() {
      HttpConfigurationFactory.init(connectionConfiguration, trustManagerConfigurationService);
   }

   public VcVimHandle createVcVimHandle() {
      return vcVimHandleFactory.borrow();
   }

   public VcVimHandle createVcVimHandle(String vcServerGuid) {
      // A null or empty GUID falls back to the factory's no-argument borrow() instead of a
      // server-specific handle.
      if (org.apache.commons.lang3.StringUtils.isEmpty(vcServerGuid)) {
         return createVcVimHandle();
      }
      return vcVimHandleFactory.borrow(vcServerGuid);
   }
}

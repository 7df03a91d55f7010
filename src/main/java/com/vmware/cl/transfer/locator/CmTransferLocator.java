/*
 * Resolves the transfer service endpoint through the lookup manager under the cls-enterprise
 * profile, returning the URL of the endpoint found for the TransferService entry.
 */
package com.vmware.cl.transfer.locator;

import com.vmware.vcde.common.services.lookup.LookupManager;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-enterprise")
@Service("transferServiceLocator")
public class CmTransferLocator implements TransferServiceLocator {
   @Autowired
   private LookupManager lookupManager;

   @Override
   public URI getTransferServicePublicApiUri() {
      return lookupManager.getVcdeServiceEndPoint(com.vmware.vcde.common.services.lookup.Service.TransferService,
            false).getUrl();
   }
}

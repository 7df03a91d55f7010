/*
 * Resolves the transfer service API endpoint from configuration when the cls-cloud profile is
 * active. It shares its bean name with the enterprise locator, so the active profile picks which
 * one is injected.
 */
package com.vmware.cl.transfer.locator;

import com.vmware.vcde.configuration.ConfigurationService;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("transferServiceLocator")
public class CloudTransferServiceLocator implements TransferServiceLocator {

   @Autowired
   @Qualifier("configurationService")
   private ConfigurationService configService;

   @Override
   public URI getTransferServicePublicApiUri() {
      String tsUri = configService.getString("transferservice.api.endpoint");
      // A missing key fails fast here, and a malformed value makes URI.create throw
      // IllegalArgumentException.
      if (tsUri == null) {
         throw new RuntimeException(
               "Unable to determine transfer service API endpoint from the configuration");
      }
      return URI.create(tsUri);
   }

}

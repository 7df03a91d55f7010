/*
 * Under the "cls-enterprise" profile, builds the public VCSP URI from the endpoint that the lookup
 * manager reports for the content library service.
 */
package com.vmware.cl.config.server;

import com.vmware.vcde.common.services.lookup.LookupManager;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Settings specific to cls-enterprise
 */
@Profile("cls-enterprise")
@Service("serverSettings")
public class CmServerSettings implements ServerSettings {

   @Autowired
   private LookupManager lookupManager;

   @Override
   public URI getVcspPublicUri() {
      return URI.create(new StringBuilder(lookupManager.getVcdeServiceEndPoint(
            com.vmware.vcde.common.services.lookup.Service.ContentLibraryService,
            false)//
            .getUrl()//
            .toString())//
            .append("vcsp").toString()//
            );
   }
}

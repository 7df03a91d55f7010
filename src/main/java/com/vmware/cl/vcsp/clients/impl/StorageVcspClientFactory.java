/*
 * Builds a new VcspStorageClientImpl for each subscription URI, sharing the injected
 * StorageService and ObjectMapper; the remote file share client calls it after mounting, passing
 * the local file URI.
 */
package com.vmware.cl.vcsp.clients.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.cl.storage.StorageService;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageVcspClientFactory {

   private final StorageService storageService;
   private final ObjectMapper objectMapper;

   @Autowired
   public StorageVcspClientFactory(StorageService storageService, ObjectMapper objectMapper) {
      this.storageService = storageService;
      this.objectMapper = objectMapper;
   }

   /**
    * Each call returns a fresh client that the caller must close.
    */
   public VcspStorageClientImpl createClient(URI subcriptionUri) {
      return new VcspStorageClientImpl(subcriptionUri, storageService, objectMapper);
   }
}

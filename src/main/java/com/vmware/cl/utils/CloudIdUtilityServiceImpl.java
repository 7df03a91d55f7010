/*
 * Supplies the server GUID and managed object references for Content Library objects under the
 * "cls-cloud" profile, where no vCenter server owns storage. The server GUID is read once from
 * configuration and cached, and every moref built here is stamped with it. The root folder moref
 * is created once with a random id and reused for the life of this bean.
 */
package com.vmware.cl.utils;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Active only when the "cls-cloud" Spring profile is on, and registered under the bean name
 * "idUtilityService".
 */
@Profile("cls-cloud")
@Service("idUtilityService")
public class CloudIdUtilityServiceImpl implements IdUtilityService {
   private static final Logger logger = LoggerFactory.getLogger(CloudIdUtilityServiceImpl.class);
   /**
    * Configuration key for the server GUID.
    */
   private static final String VC_DEFAULT_KEY = "vc.default";
   @Autowired
   private ConfigurationService configurationService;

   private volatile ManagedObjectReference cachedRootFolder = null;
   /**
    * The cache fields are volatile so a value set by one thread is visible to the others without
    * locking.
    */
   private volatile String cachedServerGuid = null;

   @Override
   public String getServerGuid() {
      // UUID for the VI server
      if (cachedServerGuid == null) {
         // If "vc.default" is not configured, a fresh random UUID becomes the GUID and is cached,
         // so it stays fixed only until this bean is recreated.
         cachedServerGuid = configurationService.getString(VC_DEFAULT_KEY, UUID
               .randomUUID().toString());
         logger.info("cached server guid value {}", cachedServerGuid);
      }
      assert cachedServerGuid != null;
      return cachedServerGuid;
   }

   @Override
   public boolean isStorageManagedByServer() {
      // Always false, since in this profile no server manages storage.
      return false;
   }

   @Override
   public ManagedObjectReference getRootFolderMoref() {
      if (cachedRootFolder == null) {
         // The root folder has no stored identity: its id is a random UUID, paired with the server
         // GUID.
         cachedRootFolder = IdUtils.toMoRef(ContentLibrary.class, UUID.randomUUID().toString(),
               getServerGuid());
         logger.info("cached root folder moref {}", cachedRootFolder);
      }
      assert cachedRootFolder!= null;
      return cachedRootFolder;
   }

   /**
    * The library URI's string form becomes the moref id, under the ContentLibrary type and the
    * server GUID.
    */
   @Override
   public ManagedObjectReference toLibraryMoref(URI libraryId) {
      return IdUtils.toMoRef(ContentLibrary.class, libraryId.toString(), getServerGuid());
   }

   /**
    * Built the same way as a library moref, with the same ContentLibrary type, so only the id
    * tells the two apart.
    */
   @Override
   public ManagedObjectReference toLibraryItemMoref(URI libraryItemId) {
      return IdUtils.toMoRef(ContentLibrary.class, libraryItemId.toString(), getServerGuid());
   }


}

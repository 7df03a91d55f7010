/*
 * Implements IdUtilityService under the cls-enterprise profile. It borrows a VcVimHandle from the
 * injected factory to fetch the server GUID and the root folder reference, then keeps each in a
 * volatile field once fetched. The library and item conversions build a managed object reference
 * from the ID string and that GUID, so their first call may borrow a handle. Storage is always
 * reported as server managed.
 */
package com.vmware.cl.utils;

import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service("idUtilityService")
@Profile("cls-enterprise")
public class IdUtilityServiceImpl implements IdUtilityService {
   private static final Logger logger = LoggerFactory.getLogger(IdUtilityServiceImpl.class);

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /** Cached root folder moref. */
   private volatile ManagedObjectReference cachedRootFolder = null;

   /** Cached server guid value. */
   private volatile String cachedServerGuid = null;


   @Override
   @SneakyThrows
   public String getServerGuid() {
      // The check is unsynchronized, so concurrent first calls may each fetch and the last write
      // wins; volatile makes the stored value visible to other threads.
      if (cachedServerGuid == null) {
         // try-with-resources closes the handle even when the fetch throws, and @SneakyThrows lets
         // checked exceptions propagate without being declared.
         try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
            cachedServerGuid = vimHandle.getServerGuid();
         }
         logger.info("cached server guid value {}", cachedServerGuid);
      }
      // Asserted only when JVM assertions are enabled; a null result is not effectively cached,
      // since the next call fetches again.
      assert (cachedServerGuid != null);
      return this.cachedServerGuid;
   }

   @Override
   public boolean isStorageManagedByServer() {
      return true;
   }

   @Override
   @SneakyThrows
   public ManagedObjectReference getRootFolderMoref() {
      // Same lazy caching as the server GUID, read from the service instance content.
      if (cachedRootFolder == null) {
         try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
            cachedRootFolder = vimHandle.getSvc().getServiceInstanceContent().getRootFolder();
         }
         logger.info("cached root folder moref {}", cachedRootFolder);
      }
      assert (cachedRootFolder != null);
      return this.cachedRootFolder;
   }

   @Override
   public ManagedObjectReference toLibraryMoref(URI libId) {
      return IdUtils.toMoRef(ContentLibrary.class, libId.toString(), getServerGuid());
   }

   @Override
   public ManagedObjectReference toLibraryItemMoref(URI libItemId) {
      return IdUtils.toMoRef(ContentLibraryItem.class, libItemId.toString(), getServerGuid());
   }

}

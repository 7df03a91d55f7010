// Stand-in for the absent com.vmware.vim.binding.vim type ServiceInstanceContent: only the members this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The well-known managed objects of a management server.
 */
public class ServiceInstanceContent {
   private ManagedObjectReference rootFolder;
   private ManagedObjectReference virtualDiskManager;

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public void setRootFolder(ManagedObjectReference rootFolder) {
      this.rootFolder = rootFolder;
   }

   public ManagedObjectReference getVirtualDiskManager() {
      return virtualDiskManager;
   }

   public void setVirtualDiskManager(ManagedObjectReference virtualDiskManager) {
      this.virtualDiskManager = virtualDiskManager;
   }
}

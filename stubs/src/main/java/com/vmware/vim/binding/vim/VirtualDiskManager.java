// Stand-in for the absent com.vmware.vim.binding.vim type VirtualDiskManager: only the members this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Works on virtual disk files.
 */
public interface VirtualDiskManager {
   /** Starts a disk copy; the callback receives the task. */
   void copyVirtualDisk(String sourceName, ManagedObjectReference sourceDatacenter,
         String destinationName, ManagedObjectReference destinationDatacenter,
         VirtualDiskSpec destinationSpec, boolean force, Future<ManagedObjectReference> callback);

   /**
    * Format of a disk to create; none means the format of the source.
    */
   class VirtualDiskSpec {
   }
}

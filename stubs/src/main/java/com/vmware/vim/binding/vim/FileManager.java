// Stand-in for the absent com.vmware.vim.binding.vim type FileManager: only the members this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Makes, copies and deletes files and folders named by datastore paths ("[ds] /a/b").
 */
public interface FileManager {
   void makeDirectory(String name, ManagedObjectReference datacenter,
         boolean createParentDirectories);

   /** Starts deleting a file or folder; returns the task. */
   ManagedObjectReference deleteFile(String name, ManagedObjectReference datacenter);

   /** Starts deleting a file of the given {@link FileType}; returns the task. */
   ManagedObjectReference delete(ManagedObjectReference datacenter, String name, String fileType);

   /** Starts a copy; the callback receives the task. */
   void copyFile(String sourceName, ManagedObjectReference sourceDatacenter, String destinationName,
         ManagedObjectReference destinationDatacenter, boolean force,
         Future<ManagedObjectReference> callback);

   /**
    * Kinds of file for {@link FileManager#delete}.
    */
   enum FileType {
      /**
       * The library enum also has File, which this stub leaves out.
       */
      VirtualDisk
   }
}

package com.vmware.cl.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Resolves server-level identifiers (root folder, server GUID) and maps library and library item
 * URIs to morefs.
 */
public interface IdUtilityService {

   /**
    * Returns the moref of the root folder
    * @return The root folder moref
    */
   ManagedObjectReference getRootFolderMoref();

   /**
    * Returns whether or not the storage locations are managed by the modeled service
    * @return modeled service's storage flag
    */
   boolean isStorageManagedByServer();

   /**
    * Returns the GUID of the modeled service
    * @return The service GUID
    */
   String getServerGuid();

   /**
    * Converts a CL library URI to a content library moref
    * @param libId The CL library ID
    * @return The corresponding moref
    */
   ManagedObjectReference toLibraryMoref(URI libId);

   /**
    * Converts a library item URI to a content library item moref
    * @param libItemId The CL library item ID
    * @return The corresponding moref
    */
   ManagedObjectReference toLibraryItemMoref(URI libItemId);
}

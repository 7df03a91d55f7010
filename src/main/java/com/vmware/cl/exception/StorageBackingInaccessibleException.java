/*
 * Exception for a storage backing that cannot be reached, with or without its URI in the message,
 * and it maps to the base Unsupported vAPI error.
 */
package com.vmware.cl.exception;

import java.net.URI;

public class StorageBackingInaccessibleException extends ContentLibraryException {

   private static final long serialVersionUID = 1L;

   public StorageBackingInaccessibleException(URI uri) {
      super("Storage backing is inaccessible: " + uri);
   }

   public StorageBackingInaccessibleException() {
      super("Storage Backing is inaccessible");
   }
}

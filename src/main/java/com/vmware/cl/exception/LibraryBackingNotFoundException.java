/*
 * Exception for a missing library folder on a storage, passing both URIs as message arguments
 * rather than formatting them into the text.
 */
package com.vmware.cl.exception;

import java.net.URI;

public class LibraryBackingNotFoundException extends ContentLibraryException {
   private static final long serialVersionUID = 1L;

   public LibraryBackingNotFoundException(URI libraryId, URI storageUri) {
      super("Could not find folder for library {} on storage {}.", libraryId, storageUri);
   }
}

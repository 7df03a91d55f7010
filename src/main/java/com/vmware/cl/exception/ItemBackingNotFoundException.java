/*
 * Exception for a missing item folder on a storage, passing both URIs as message arguments rather
 * than formatting them into the text.
 */
package com.vmware.cl.exception;

import java.net.URI;

public class ItemBackingNotFoundException extends ContentLibraryException {
   private static final long serialVersionUID = 1L;

   public ItemBackingNotFoundException(URI itemId, URI storageUri) {
      super("Could not find folder for item {} on storage {}.", itemId, storageUri);
   }
}

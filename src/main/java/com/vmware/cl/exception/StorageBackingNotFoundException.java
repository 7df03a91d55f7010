package com.vmware.cl.exception;

import java.net.URI;

/**
 * The exception is thrown when the requested storage backing is not found.
 */
public class StorageBackingNotFoundException extends ObjectNotFoundException {
   private static final long serialVersionUID = 1L;

   /**
    * Kept apart from the message so callers can read the URI without parsing text; may be null.
    */
   private URI uri;

   public StorageBackingNotFoundException(URI uri) {
      super("Storage backing not found: " + uri);
      this.uri = uri;
   }

   public URI getUri() {
      return uri;
   }
}

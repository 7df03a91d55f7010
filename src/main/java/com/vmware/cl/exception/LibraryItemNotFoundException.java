package com.vmware.cl.exception;

import java.net.URI;

/**
 * The exception is thrown when the requested library item is not found.
 */
public class LibraryItemNotFoundException extends ObjectNotFoundException {
   private static final long serialVersionUID = 1L;

   /**
    * Inherits the vAPI NotFound mapping; a null uri appears as "null" in the text.
    */
   public LibraryItemNotFoundException(URI uri) {
      super("Library Item not found: " + uri);
   }

   public LibraryItemNotFoundException() {
      super("Library Item not found");
   }
}

package com.vmware.cl.exception;

import java.net.URI;

/**
 * The exception is thrown when the requested library is not found.
 */
public class LibraryNotFoundException extends ObjectNotFoundException {

   private static final long serialVersionUID = 1L;

   /**
    * Inherits the vAPI NotFound mapping; a null uri appears as "null" in the text.
    */
   public LibraryNotFoundException(URI uri) {
      super("Library not found: " + uri);
   }

   public LibraryNotFoundException() {
      super("Library not found");
   }
}

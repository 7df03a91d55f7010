package com.vmware.cl.vcsp.utils;

import java.net.URI;

/**
 * Utility to convert ID string to library specific ID type.
 *
 */
public final class UriUtils {

   private UriUtils() {
   }

   /**
    * URI.create throws IllegalArgumentException for a malformed id and does no other validation.
    */
   public static URI toLibraryURI(String libraryId) {
      return URI.create(libraryId);
   }

   public static URI toLibraryItemURI(String libraryItemId) {
      return URI.create(libraryItemId);
   }
}

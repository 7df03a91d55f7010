// Stand-in for the absent com.vmware.vcde.util type UriUtils: only the members this project calls.
package com.vmware.vcde.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers.
 */
public final class UriUtils {
   private UriUtils() {
   }

   /**
    * The URI of the file name, percent-encoded as a path, in the directory of the given file URI
    * (its query and fragment dropped; an empty authority, as in ds:///, is kept).
    */
   public static URI resolveSiblingUriPath(URI fileUri, String fileName) {
      try {
         String path = new URI(null, null, "/" + fileName, null).getRawPath().substring(1);
         String base = fileUri.toString().replaceFirst("[?#].*$", "");
         return URI.create(base.substring(0, base.lastIndexOf('/') + 1) + path);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid file name " + fileName, e);
      }
   }
}

/*
 * Builds relative hrefs: fixed ones for the library and item-list documents, and, for one library
 * item, its item document and file paths, both placed under that item's UUID string.
 */
package com.vmware.cl.vcsp.utils;

import com.vmware.cl.utils.ClsIdUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class HrefUtils {

   private static URI LIBRARY_HREF = URI.create("lib.json");
   private static URI ITEMS_HREF = URI.create("items.json");

   private HrefUtils() {
      // private constructor for util class
   }

   public static URI buildLibHref() {
      return LIBRARY_HREF;
   }

   public static URI buildItemsHref() {
      return ITEMS_HREF;
   }

   public static URI buildLibraryItemHref(URI libraryItemId) {
      return URI.create(ClsIdUtils.toUuidStr(libraryItemId) + "/" + "item.json");
   }

   public static URI buildFileHref(URI libraryItemId, String uniqueFileName) {
      try {
         // encodePath percent-encodes characters not allowed in a URI path but keeps the slash, so
         // a file name such as "disk 1.vmdk" becomes "disk%201.vmdk" and URI.create accepts it.
         String pathStr = org.springframework.web.util.UriUtils
               .encodePath(ClsIdUtils.toUuidStr(libraryItemId) + "/" + uniqueFileName,
                     StandardCharsets.UTF_8.name());
         return URI.create(pathStr);
      } catch (UnsupportedEncodingException e) {
         //won't happen
         throw new AssertionError(e);
      }
   }

}

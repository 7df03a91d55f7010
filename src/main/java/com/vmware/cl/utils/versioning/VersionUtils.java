package com.vmware.cl.utils.versioning;

import com.vmware.cl.model.LibraryItemVersionModel;

/**
 * Util class that has helpful functions for versioning
 *
 *
 */
public final class VersionUtils {

   /**
    * Get the effective version of the {@link LibraryItemVersionModel} being passed.
    */
   public static String getLibraryItemContenVersion(LibraryItemVersionModel libraryItemVersion) {
      // A non-null backward compatibility version always wins over the numeric content version,
      // which is otherwise rendered as a plain decimal string.
      return libraryItemVersion.getBackwardCompatibilityVersion() != null
            ? libraryItemVersion.getBackwardCompatibilityVersion()
            : Long.toString(libraryItemVersion.getContentVersion());
   }

   private VersionUtils() {
   }
}

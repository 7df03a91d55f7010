/*
 * Helpers for SMB URIs and mount types: matching the smb scheme case-insensitively, matching the
 * cifs mount type exactly, and rebuilding an SMB URI under the file scheme.
 */
package com.vmware.cl.mount.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class SmbUriUtil {

   private static final String SMB_URI_SCHEME = "smb";
   private static final String FILE_URI_SCHEME = "file";
   private static final String MOUNT_TYPE_CIFS = "cifs";

   /**
    * Returns whether a mount type is the SMB mount type.
    *
    * @param mountType
    * @return true if SMB, false o/w.
    */
   public static boolean isSmbMount(final String mountType) {
      return MOUNT_TYPE_CIFS.equals(mountType);
   }

   public static URI toFileUri(final URI smbUri) {
      try {
         return new URI(FILE_URI_SCHEME, smbUri.getHost(), smbUri.getPath(), smbUri.getFragment());
      } catch (URISyntaxException e) {
         throw new AssertionError("Error changing scheme from " + SMB_URI_SCHEME + " to " + FILE_URI_SCHEME + " for URI: " + smbUri, e);
      }
   }

   public static boolean isSmbScheme(final URI uri) {
      return SMB_URI_SCHEME.equalsIgnoreCase(uri.getScheme());
   }
}

package com.vmware.cl.mount.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class NfsUriUtil {
   private static final String NFS_URI_SCHEME = "nfs";

   private static final String NFS_URI_VERSION_PARAM = "version";
   private static final String NFS_URI_VERSION4 = "4";

   private static final String MOUNT_TYPE_NFS = "nfs";
   private static final String MOUNT_TYPE_NFS4 = "nfs4";

   /**
    * Returns the NFS remote path in the form {@code <host ip>:<remote path>}.
    * See <code>man mount</code> for details.
    *
    * @param nfsStorageUri - not null. Should be of the form {@code nfs://host[:port]/export?param=value&...}
    * @return The NFS remote path string. The returned value will never be {@code null}.
    */
   public static String getNfsRemotePath(final URI nfsStorageUri) {
      Objects.requireNonNull(nfsStorageUri, "nfsStorageUri is null");
      // The host must be present; this is checked only when assertions are enabled.
      assert nfsStorageUri.getHost() != null;

      final StringBuilder buf = new StringBuilder();
      buf.append(nfsStorageUri.getHost());
      buf.append(':');
      buf.append(nfsStorageUri.getPath());

      return buf.toString();
   }

   /**
    * Returns the mount type that should be used in the including
    * {@code mount -t <mount type>} command.
    *
    * @param nfsStorageUri - not null
    * @return The NFS mount type. The returned value will never be {@code null}.
    */
   public static String getNfsMountType(final URI nfsStorageUri) {
      Objects.requireNonNull(nfsStorageUri, "nfsStorageUri is null");

      final String version = extractVersionParameter(nfsStorageUri);

      // Only the exact value 4 selects nfs4; a missing version, 3 or 4.1 all fall back to nfs.
      if (NFS_URI_VERSION4.equals(version)) {
         return MOUNT_TYPE_NFS4;
      } else {
         return MOUNT_TYPE_NFS;
      }
   }

   /**
    * Returns whether the URI has the NFS scheme.
    */
   public static boolean isNfsScheme(final URI uri) {
      // The scheme match ignores case; a URI without a scheme gives null here and is not NFS.
      return NFS_URI_SCHEME.equalsIgnoreCase(uri.getScheme());
   }

   /**
    * Returns whether the mount type is an NFS mount type.
    *
    * @param mountType
    * @return true if NFS, false o/w.
    */
   public static boolean isNfsMount(final String mountType) {
      // Exact, case-sensitive match against the two mount types this class produces.
      if ((MOUNT_TYPE_NFS.equals(mountType)) || (MOUNT_TYPE_NFS4.equals(mountType))) {
         return true;
      }

      return false;
   }

   /**
    * Extract the version parameter from NFS URIs
    *
    * @param nfsStorageUri - not null
    * @return The value of the version parameter, or {@code null} if there is none.
    */
   public static String extractVersionParameter(final URI nfsStorageUri) {
      Objects.requireNonNull(nfsStorageUri, "nfsStorageUri is null");

      List<NameValuePair> valuePairs = URLEncodedUtils.parse(nfsStorageUri, StandardCharsets.UTF_8.name());
      // The first version parameter wins if it is repeated; the name match is case-sensitive.
      for (NameValuePair pair : valuePairs) {
         if (NFS_URI_VERSION_PARAM.equals(pair.getName())) {
            return pair.getValue();
         }
      }
      return null;
   }

   /**
    * Returns whether a uri contains a valid version parameter or not.
    *
    * @param uri uri to check for version parameter
    * @return {@code true} if the uri has no query or its version parameter is valid, {@code false} o/w
    */
   public static boolean containsValidVersionParameter(URI uri) {
      // A URI with no query is valid and mounts as plain nfs; once a query exists it must carry
      // version=4, so ?foo=bar or ?version=3 is rejected.
      if (StringUtils.isEmpty(uri.getRawQuery())) {
         return true;
      }

      String version = extractVersionParameter(uri);
      return NFS_URI_VERSION4.equals(version);
   }
}

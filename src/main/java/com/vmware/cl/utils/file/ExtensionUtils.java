package com.vmware.cl.utils.file;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class ExtensionUtils {

   /**
    * The match is a case-insensitive suffix test, so "a.OVF" counts, and so does a bare ".ovf".
    */
   public static boolean isOvfFile(String fileName) {
      return hasFileExtension(fileName, ".ovf");
   }

   public static boolean isIsoFile(String fileName) {
      return hasFileExtension(fileName, ".iso");
   }

   public static boolean isManifestFile(String fileName) {
      return hasFileExtension(fileName, ".mf");
   }

   public static boolean isCertificateFile(String fileName) {
      return hasFileExtension(fileName, ".cert");
   }

   public static boolean isDiskFile(String fileName) {
      return hasFileExtension(fileName, ".vmdk");
   }

   public static boolean isOvaFile(String fileName) {
      return hasFileExtension(fileName, ".ova");
   }

   public static boolean isManifestOrCertificateFile(String fileName) {
      if (hasFileExtension(fileName, ".mf")
            || hasFileExtension(fileName, ".cert")) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Cuts at the last case-insensitive match of the source extension, so "Disk.VMDK" with ".vmdk"
    * and ".ovf" gives "Disk.ovf". The asserts are the only guard. With assertions off and no
    * match, the index is -1 and substring throws.
    */
   public static String replaceFileExtension(String fileName,
         String sourceExtension, String targetExtension) {
      assert fileName != null;
      assert sourceExtension != null;
      assert targetExtension != null;
      assert StringUtils.endsWithIgnoreCase(fileName, sourceExtension);

      int extensionIndex = StringUtils.lastIndexOfIgnoreCase(fileName,
            sourceExtension);

      return new StringBuilder(fileName.substring(0, extensionIndex))
            .append(targetExtension).toString();
   }

   /**
    * Checks whether the fileName has a passed extension.
    *
    * @param fileName
    *           filename to check
    * @param extension
    *           file extension ( for example ".vmdk")
    * @return true if the fileName ends with the extension, ignoring case
    */
   public static boolean hasFileExtension(String fileName, String extension) {
      // With assertions disabled, a null fileName with a non-null extension yields false instead
      // of throwing.
      assert fileName != null;
      assert extension != null;

      return StringUtils.endsWithIgnoreCase(fileName, extension);
   }

   /**
    * Checks whether the fileName have some of the passed extensions.
    *
    * @param fileName
    *           filename to check
    * @param extensions
    *           file extensions ( for example [".ovf",".iso"])
    * @return true if the fileName ends with any of the extensions
    */
   public static boolean hasFileExtension(String fileName,
         Collection<String> extensions) {
      // Returns false for an empty collection and stops at the first matching extension.
      for (String extension : extensions) {
         if (hasFileExtension(fileName, extension)) {
            return true;
         }
      }
      return false;
   }
}

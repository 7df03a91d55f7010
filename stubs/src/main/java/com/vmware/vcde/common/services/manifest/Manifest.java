// Stand-in for the absent com.vmware.vcde.common.services.manifest type Manifest: only the members this project calls.
package com.vmware.vcde.common.services.manifest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed OVF manifest: one {@code ALGORITHM(file)= hex} line per file.
 */
public class Manifest {
   private static final Pattern LINE = Pattern.compile("^\\s*(\\w+)\\((.*)\\)\\s*=\\s*([0-9a-fA-F]+)\\s*$");
   private final Map<String, Entry> entries = new HashMap<>();

   /** Parses the manifest text (UTF-8); lines of another form are skipped. */
   public static Manifest fromBytes(byte[] content) {
      Manifest manifest = new Manifest();
      for (String line : new String(content, StandardCharsets.UTF_8).split("\\r?\\n")) {
         Matcher m = LINE.matcher(line);
         if (m.matches()) {
            manifest.entries.put(m.group(2), new Entry(Algorithm.fromName(m.group(1)),
                  m.group(3).toLowerCase(Locale.ROOT)));
         }
      }
      return manifest;
   }

   /** The entry of the file, or null when the manifest does not list it. */
   public Entry getEntry(String fileName) {
      return entries.get(fileName);
   }

   /**
    * Digest algorithms a manifest may name.
    */
   public enum Algorithm {
      SHA1("SHA-1"), SHA256("SHA-256"), SHA512("SHA-512"), MD5("MD5");

      private final String algorithm;

      Algorithm(String algorithm) {
         this.algorithm = algorithm;
      }

      /** The MessageDigest name of the algorithm. */
      public String getAlgorithm() {
         return algorithm;
      }

      static Algorithm fromName(String name) {
         for (Algorithm a : values()) {
            if (a.name().equalsIgnoreCase(name)) {
               return a;
            }
         }
         return null;
      }
   }

   /**
    * One manifest line: the algorithm (null when unknown) and the hex checksum.
    */
   public static class Entry {
      private final Algorithm algorithm;
      private final String checksum;

      Entry(Algorithm algorithm, String checksum) {
         this.algorithm = algorithm;
         this.checksum = checksum;
      }

      public Algorithm getAlgorithm() {
         return algorithm;
      }

      public String getChecksum() {
         return checksum;
      }
   }
}

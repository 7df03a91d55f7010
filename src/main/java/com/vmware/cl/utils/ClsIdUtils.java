package com.vmware.cl.utils;

import com.vmware.vapi.is.Util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper/utility class that provides common methods to work with URIs exposed in the Content Library Service.<br>
 * <p>
 * IDs of objects exposed in the Content Library Service can be appended with the server's GUID, and the appended ID
 * can be stripped back down to the ID before it was appended.
 *
 */
public final class ClsIdUtils {
   /**
    * Only lowercase hex matches, with version digit 1 to 5 and variant digit 8, 9, a or b.
    * Uppercase UUID strings count as invalid.
    */
   private static String uuidRegexString =
      "[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
   private static final Pattern uuidRegexPattern = Pattern.compile(uuidRegexString);

   private ClsIdUtils() {

   }

   /**
    * @return The library item id in docId format which can be converted to managed object reference.
    * */
   public static URI toLibraryItemDocId(URI libraryItemId, String serverGuid) {
      return URI.create(
         Util.generateResourceId(toUuidStr(libraryItemId), "com.vmware.content.library.Item", serverGuid));
   }

   /**
    * @return The library id in docId format which can be converted to managed object reference.
    * */
   public static URI toLibraryDocId(URI libraryId, String serverGuid) {
      return URI.create(
         Util.generateResourceId(toUuidStr(libraryId), "com.vmware.content.Library", serverGuid));
   }

   /**
    *
    * @return A URI representing a random unique identifier.
    */
   public static URI generateId() {
      return URI.create(UUID.randomUUID().toString());
   }

   /**
    * @return True if the given id is not a valid UUID.
    */
   public static boolean isInvalidId(String id) {
      assert id != null;
      return !uuidRegexPattern.matcher(id).matches();
   }

   /**
    * Generates a random handle for an activity.
    */
   public static URI generateActivityHandle() {
      // The activity handle is generated the same way as a client token or unique id
      return generateId();
   }

   /**
    * Generate a name-based UUID from the input object name.
    *
    * @return URI of the UUID generated from the input name.
    */
   public static URI generateUniqueActivityHandle(String name) {
      try {
         // Every JVM must support UTF-8, so the catch below is not expected to run.
         byte[] nameByteArray = name.getBytes("UTF-8");
         // This is a name-based (version 3) UUID, so the same name always yields the same handle.
         return URI.create(UUID.nameUUIDFromBytes(nameByteArray).toString());
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException("Failed to create UUID from name " + name, e);
      }
   }

   /**
    * Generate an UUID client token for use in API execution requests.
    */
   public static URI generateUniqueClientToken() {
      return URI.create(UUID.randomUUID().toString());
   }

   public static String addServerGuid(URI id, String serverGuid) {
      return addServerGuid(id.toString(), serverGuid);
   }

   public static String addServerGuid(String id, String serverGuid) {
      // A colon in the id would make stripServerGuidStr and getServerGuid see more than two parts.
      // For example, "id1" with "guid1" gives "id1:guid1".
      assert !id.contains(":");
      return id.toString() + ":" + serverGuid;
   }

   public static URI stripServerGuid(String idWithGuid) {
      return URI.create(stripServerGuidStr(idWithGuid));
   }

   public static String stripServerGuidStr(String idWithGuid) {
      // This check runs only with assertions enabled. Without them, "a:b:c" returns "a" and an id
      // with no colon comes back whole.
      assert idWithGuid.split(":").length == 2;
      return idWithGuid.split(":")[0];
   }

   public static String getServerGuid(String idWithGuid) {
      assert idWithGuid.split(":").length == 2;
      return idWithGuid.split(":")[1];
   }

   /**
    * String.split drops trailing empty strings, so "id1:" gives one part and counts as having no
    * GUID, while "a:b:c" gives three parts.
    */
   public static boolean hasServerGuid(String id) {
      if(id.split(":").length == 2) {
         return true;
      }
      return false;
   }

   public static UUID toUuid(URI id) {
      return UUID.fromString(id.toString());
   }

   public static String toUuidStr(URI id) {
      return id.toString();
   }

   /**
    * Obtains the object id from the doc id.
    *
    * @return The fourth colon-separated part of the given Doc Id.
    */
   public static String getObjectId(URI docId) {
      String[] parts = docId.toString().split(":");
      // This check runs only with assertions enabled. Without them, fewer than four parts throw
      // ArrayIndexOutOfBoundsException on the next line.
      assert parts.length > 3;
      return parts[3];
   }

   /**
    * Extract the server guid from the datastore storage URI.
    *
    * @return The third colon-separated part of the URI, or null if there is none.
    */
   public static String getServerGuidFromDatastoreStorageUri(URI storageUri) {
      String serverGuid = null;
      String storageUriStr = storageUri.toString();
      // StringUtils.split merges adjacent colons, so "a::b:c" gives [a, b, c] and returns "c".
      // String.split would give an empty second part instead.
      String[] parts = StringUtils.split(storageUriStr, ":");
      if(parts.length > 2) {
         serverGuid = parts[2];
      }
      return serverGuid;
   }
}

// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.util type IdUtils: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Converts between managed-object references and their text ids. An id is either
 * "urn:vmomi:TYPE:VALUE[:SERVERGUID]" or the API form "VALUE[:SERVERGUID]".
 */
public final class IdUtils {
   private static final String URN_PREFIX = "urn:vmomi:";

   private static volatile String serverGuid;

   private IdUtils() {
   }

   /** The reference named by the id; its type is null for an API-form id. */
   public static ManagedObjectReference getMoRef(String id) {
      if (id == null) {
         throw new IllegalArgumentException("No managed object id");
      }
      boolean urn = id.startsWith(URN_PREFIX);
      String[] parts = (urn ? id.substring(URN_PREFIX.length()) : id).split(":", -1);
      int first = urn ? 1 : 0;
      if (parts.length < first + 1 || parts.length > first + 2 || parts[first].isEmpty()
            || (urn && parts[0].isEmpty())) {
         throw new IllegalArgumentException("Invalid managed object id: " + id);
      }
      String guid =
            parts.length > first + 1 && !parts[first + 1].isEmpty() ? parts[first + 1] : null;
      return moRef(urn ? parts[0] : null, parts[first], guid);
   }

   /** The reference named by the id, with the given type. */
   public static ManagedObjectReference getTypedMoRef(String id, String type) {
      ManagedObjectReference moRef = getMoRef(id);
      moRef.setType(type);
      return moRef;
   }

   /**
    * The reference named by the id, typed by the simple name of the class; an id naming another
    * type is rejected with IllegalArgumentException.
    */
   public static ManagedObjectReference getValidatedMoRef(String id, Class<?> type) {
      ManagedObjectReference moRef = getMoRef(id);
      if (moRef.getType() != null && !moRef.getType().equals(type.getSimpleName())) {
         throw new IllegalArgumentException("Not a " + type.getSimpleName() + " id: " + id);
      }
      moRef.setType(type.getSimpleName());
      return moRef;
   }

   public static boolean isValidMoRef(String id, Class<?> type) {
      try {
         getValidatedMoRef(id, type);
         return true;
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

   /** "urn:vmomi:TYPE:VALUE[:SERVERGUID]" */
   public static URI createDocumentUri(ManagedObjectReference moRef) {
      return URI.create(URN_PREFIX + moRef.getType() + ":" + moRef.getValue()
            + (moRef.getServerGuid() == null ? "" : ":" + moRef.getServerGuid()));
   }

   /** The API id of the object with the given server guid in place of any it had. */
   public static String getVapiIdWithServerGuid(String id, String serverGuid) {
      return getMoRef(id).getValue() + ":" + serverGuid;
   }

   /** The reference of the given type, named by the class's simple name. */
   public static ManagedObjectReference toMoRef(Class<?> type, String value, String serverGuid) {
      return moRef(type.getSimpleName(), value, serverGuid);
   }

   public static String toVapiId(URI id) {
      return id.toString();
   }

   /** The guid of the management server this service belongs to, as set by setServerGuid. */
   public static String getServerGuid() {
      String guid = serverGuid;
      if (guid == null) {
         throw new IllegalStateException("The server guid is not known yet");
      }
      return guid;
   }

   /** Records the guid of the management server this service belongs to. */
   public static void setServerGuid(String guid) {
      serverGuid = guid;
   }

   private static ManagedObjectReference moRef(String type, String value, String guid) {
      ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setType(type);
      moRef.setValue(value);
      moRef.setServerGuid(guid);
      return moRef;
   }
}

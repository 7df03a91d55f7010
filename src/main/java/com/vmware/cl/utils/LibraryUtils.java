package com.vmware.cl.utils;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.vapi.bindings.Structure;

import java.lang.reflect.Field;
import java.net.URI;

public final class LibraryUtils {

   /**
    * Returns the CL-publish URL to be used during publication.
    *
    * @param publicHostName The host name
    * @param libraryId The library ID
    * @return a URI to access the CL-publish root directory
    */
   public static URI getPublishUrl(String publicHostName, URI libraryId) {
      return URI.create(publicHostName + "/lib/" + ClsIdUtils.toUuidStr(libraryId) + "/"
            + "lib.json");
   }

   /**
    * Get the string version of the value of the metadata field.
    *
    * @param params The structure which contains the metadata field.
    * @param field The name of the field to query.
    * @param handlerClassName The canonical name of the tasks parameter handler class for the ovf
    *           descriptor to import. This class is maintained by the consumer of OVF package.
    * @return the field value as a string, or null if the structure or the value is null
    * @throws Exception if the class or field cannot be resolved or accessed
    */
   public static String getFieldValue(Structure params, String field, String handlerClassName) throws Exception {

      // Fields are looked up as declared fields of the handler class, not of params' runtime
      // class. Inherited fields are not found.
      Class<?> classZ = Class.forName(handlerClassName);
      String fieldName = field;
      int index;
      // "a/b" reads field a as a nested Structure, then field b from it. Only the first '/'
      // splits, and a leading '/' is not treated as a path.
      if ((index = field.indexOf('/')) > 0) {
         fieldName = field.substring(0, index);
         Field f = classZ.getDeclaredField(fieldName);
         f.setAccessible(true);
         params = (Structure) f.get(params);
         classZ = f.getType();
         fieldName = field.substring(index + 1);
      }
      Field f = classZ.getDeclaredField(fieldName);
      f.setAccessible(true);
      // A null outer or nested structure yields null, but only after the field name has been
      // resolved. An unknown name still throws NoSuchFieldException.
      if (null != params) {
         final Object value = f.get(params);
         if (null == value) {
            return null;
         } else if (value instanceof String || value instanceof Boolean) {
            return value.toString();
         } else {
            throw new RuntimeException("The meta-data " + field + " from "
                  + handlerClassName + " is not supported.");
         }
      }
      return null;
   }

   /**
    * Determine from library details if the Library contains stream optimized vmdks
    *
    */
   public static boolean areDisksStoredStreamOptimized(LibraryEntity lib) {
      // Uses the first storage in set iteration order. An empty storage set throws
      // ArrayIndexOutOfBoundsException.
      StorageModel storageModel = lib.getStorages().toArray(new StorageModel[] {})[0];
      // Either a "file" storage or optimized remote publish means disks are stored
      // stream-optimized.
      if ("file".equals(storageModel.getType())
            || Boolean.TRUE.equals(lib.getOptimizedRemotePublish())) {
         return true;
      }
      return false;
   }

}

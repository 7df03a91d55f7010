// Stand-in for the absent com.vmware.vapi.is type Util: only the members this project calls.
package com.vmware.vapi.is;

/**
 * Helpers for inventory resource ids.
 */
public final class Util {
   private Util() {
   }

   /**
    * Builds "urn:vapi:&lt;resourceType&gt;:&lt;uuid&gt;" plus ":&lt;serverGuid&gt;" when a guid
    * is given; the uuid is the fourth colon-separated part.
    */
   public static String generateResourceId(String uuid, String resourceType, String serverGuid) {
      String id = "urn:vapi:" + resourceType + ":" + uuid;
      return serverGuid == null ? id : id + ":" + serverGuid;
   }
}

// Stand-in for the absent com.vmware.vcde.ispublishing.persist type DirtyMarkerModel: only the members this project calls.
package com.vmware.vcde.ispublishing.persist;

import java.util.Date;

/**
 * A stored record of one resource change (a dirty marker); the generation number orders them.
 */
public interface DirtyMarkerModel {
   Long getGenerationNumber();

   void setGenerationNumber(Long generationNumber);

   String getProviderId();

   void setProviderId(String providerId);

   String getResourceId();

   void setResourceId(String resourceId);

   String getBindingClassName();

   void setBindingClassName(String bindingClassName);

   String getChangeType();

   void setChangeType(String changeType);

   Date getTimestamp();

   void setTimestamp(Date timestamp);

   String getOwner();

   void setOwner(String owner);

   boolean isPermissionAssigned();

   void setPermissionAssigned(boolean assigned);

   byte[] getOpaqueData();

   void setOpaqueData(byte[] opaqueData);
}

// Stand-in for the absent com.vmware.vcde.ispublishing type ChangeManager: only the members this project calls.
package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;

import java.util.Date;

/**
 * The publishing framework's change queue: each change is stored as a dirty marker of this
 * provider, from which the inventory service pulls the changed resources.
 */
public class ChangeManager {
   private final DirtyMarkerDao dirtyMarkerDao;
   private final String providerId;

   public ChangeManager(DirtyMarkerDao dirtyMarkerDao, String providerId) {
      this.dirtyMarkerDao = dirtyMarkerDao;
      this.providerId = providerId;
   }

   public void queueChange(String resourceId, Class<? extends Structure> bindingClass,
         ChangeType changeType) {
      DirtyMarkerModel marker;
      try {
         marker = (DirtyMarkerModel) dirtyMarkerDao.getModelClass().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot create a dirty marker", e);
      }
      marker.setProviderId(providerId);
      marker.setResourceId(resourceId);
      marker.setBindingClassName(bindingClass.getName());
      marker.setChangeType(changeType.name().toLowerCase());
      marker.setTimestamp(new Date());
      dirtyMarkerDao.insert(marker);
   }

   /**
    * Kinds of resource change.
    */
   public enum ChangeType {
      CREATE, EDIT, DELETE
   }
}

// Stand-in for the absent com.vmware.vcde.ispublishing.impl type ChangedObjectsImpl: only the members this project calls.
package com.vmware.vcde.ispublishing.impl;

import com.vmware.vcde.ispublishing.ChangedObjects;
import com.vmware.vcde.ispublishing.VmodlEntityRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ChangedObjects in two modifiable lists.
 */
public class ChangedObjectsImpl implements ChangedObjects {
   private final List<VmodlEntityRef> createdAndModified = new ArrayList<>();
   private final List<VmodlEntityRef> deleted = new ArrayList<>();

   @Override
   public Collection<VmodlEntityRef> getCreatedAndModifiedVmodlEntityRefs() {
      return createdAndModified;
   }

   @Override
   public Collection<VmodlEntityRef> getDeletedVmodlEntityRefs() {
      return deleted;
   }
}

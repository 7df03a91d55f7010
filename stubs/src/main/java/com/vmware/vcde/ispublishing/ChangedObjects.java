// Stand-in for the absent com.vmware.vcde.ispublishing type ChangedObjects: only the members this project calls.
package com.vmware.vcde.ispublishing;

import java.util.Collection;

/**
 * The status of published resources: created or modified, and deleted.
 */
public interface ChangedObjects {
   Collection<VmodlEntityRef> getCreatedAndModifiedVmodlEntityRefs();

   Collection<VmodlEntityRef> getDeletedVmodlEntityRefs();
}

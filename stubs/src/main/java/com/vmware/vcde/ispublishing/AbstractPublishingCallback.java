// Stand-in for the absent com.vmware.vcde.ispublishing type AbstractPublishingCallback: only the members this project calls.
package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

import java.util.Collection;
import java.util.Map;

/**
 * Base of publishing callbacks: subclasses list, read and check the state of their resources.
 */
public abstract class AbstractPublishingCallback implements PublishingCallback {

   @Override
   public ObjectContent getObjectContent(VmodlEntityRef vmodlEntityRef, byte[] opaqueData) {
      return onGetObjectContent(vmodlEntityRef, opaqueData);
   }

   /** Pages through all resources of the binding class. */
   protected abstract ObjectRefPaginator getObjectRefPaginator(Class<? extends Structure> bindingClass,
         int pageSize);

   protected abstract ObjectContent onGetObjectContent(VmodlEntityRef vmodlEntityRef, byte[] opaqueData);

   /** Which of the resources still exist and which are gone. */
   protected abstract ChangedObjects onGetObjectStatus(Map<VmodlEntityRef, byte[]> vmodlEntityRefs);

   /**
    * Pages of resource references.
    */
   public abstract static class ObjectRefPaginator {
      protected abstract boolean onHasNextPage();

      protected abstract Collection<VmodlEntityRef> onGetNextPage();
   }
}

package com.vmware.cl.cdc;

import com.vmware.vapi.bindings.Structure;

import java.net.URI;

/**
 * Interface for recording resource changes in the Change Log.
 */
public interface ChangeDataCapturer {

   /**
    * Record resource creation.
    *
    * @param resourceId   ID of the resource
    * @param resourceType The vAPI binding class of the resource.
    */
   public void recordCreate(URI resourceId,
                            Class<? extends Structure> resourceType);

   /**
    * Record resource modification.
    *
    * @param resourceId   ID of the resource
    * @param resourceType The vAPI binding class of the resource.
    */
   public void recordModify(URI resourceId,
                            Class<? extends Structure> resourceType);

   /**
    * Record resource deletion.
    *
    * @param resourceId   ID of the resource
    * @param resourceType The vAPI binding class of the resource.
    */
   public void recordDelete(URI resourceId,
                            Class<? extends Structure> resourceType);
}

// Stand-in for the absent com.vmware.vcde.ispublishing type PublishingCallback: only the members this project calls.
package com.vmware.vcde.ispublishing;

/**
 * The publisher's side of inventory publishing: hands out the content of its resources.
 */
public interface PublishingCallback {
   /** The content of the resource, or null when it does not exist. */
   ObjectContent getObjectContent(VmodlEntityRef vmodlEntityRef, byte[] opaqueData);
}

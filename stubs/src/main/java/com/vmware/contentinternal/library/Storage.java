// Stand-in for the absent com.vmware.contentinternal.library type Storage: only the members this project calls.
package com.vmware.contentinternal.library;

import java.net.URI;

import com.vmware.vapi.bindings.Structure;

/**
 * A storage location of a library.
 */
public class Storage implements Structure {
   private URI storageUri;

   public URI getStorageUri() {
      return storageUri;
   }

   public void setStorageUri(URI storageUri) {
      this.storageUri = storageUri;
   }
}

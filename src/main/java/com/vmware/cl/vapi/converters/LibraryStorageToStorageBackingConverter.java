/*
 * Turns an internal storage location into a public storage backing, telling datastore locations
 * apart from any other URI.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.storage.validators.PathValidator;
import com.vmware.content.library.StorageBacking;
import com.vmware.contentinternal.library.Storage;

import java.net.URI;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class LibraryStorageToStorageBackingConverter implements
      Converter<Storage, StorageBacking> {

   @Override
   public StorageBacking convert(Storage source) {
      StorageBacking storageBacking = new StorageBacking();
      URI storageUri = source.getStorageUri();

      // For a datastore-scheme URI, only the URI's host is kept as the datastore id and the rest
      // of the URI is dropped. Any other URI is reported as OTHER and kept whole.
      if (PathValidator.isDatastoreScheme(storageUri)) {
         storageBacking.setType(StorageBacking.Type.DATASTORE);
         storageBacking.setDatastoreId(storageUri.getHost());
      } else {
         storageBacking.setType(StorageBacking.Type.OTHER);
         storageBacking.setStorageUri(storageUri);
      }

      return storageBacking;
   }

}

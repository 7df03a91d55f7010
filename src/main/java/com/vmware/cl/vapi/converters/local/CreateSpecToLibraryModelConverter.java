/*
 * Builds a new local library model from a local-library create spec. The type is fixed to local,
 * and the name and description are copied. The spec's storage locations are turned into storage
 * backings by the injected storage converter.
 */
package com.vmware.cl.vapi.converters.local;

import com.vmware.cl.vapi.converters.LibraryStorageToStorageBackingConverter;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.local.LibraryTypes;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class CreateSpecToLibraryModelConverter implements Converter<LibraryTypes.CreateSpec, LibraryModel> {

   /**
    * Number of storage locations the create spec is expected to carry; it also sets the initial
    * capacity of the backing list.
    */
   private static final int MAX_STORAGE_BACKINGS = 1;

   @Autowired
   private LibraryStorageToStorageBackingConverter storageConverter;

   @Override
   public LibraryModel convert(LibraryTypes.CreateSpec source) {

      LibraryModel library = new LibraryModel();
      library.setType(LibraryModel.LibraryType.LOCAL);
      library.setName(source.getName());
      library.setDescription(source.getDescription());

      List<StorageBacking> storageBackings = new ArrayList<>(MAX_STORAGE_BACKINGS);

      // These checks run only when the JVM has assertions enabled. With assertions on, a spec that
      // does not hold exactly one storage location fails here, before any conversion.
      assert source.getStorageLocations() != null;
      assert source.getStorageLocations().size() == MAX_STORAGE_BACKINGS;

      for (Storage storage : source.getStorageLocations()) {
         // Each storage location is converted separately and kept in the spec's order, so one
         // location yields a list of one backing.
         storageBackings.add(storageConverter.convert(storage));
      }
      library.setStorageBackings(storageBackings);
      return library;
   }

}

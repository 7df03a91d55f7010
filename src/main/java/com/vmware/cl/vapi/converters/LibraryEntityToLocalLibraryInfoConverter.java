/*
 * Builds the internal local-library info from a stored library entity. It copies identity, name,
 * description and dates, always reports the type as LOCAL, and converts each storage into a
 * storage location.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.library.Type;
import com.vmware.contentinternal.local.LibraryTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class LibraryEntityToLocalLibraryInfoConverter implements Converter<LibraryEntity, LibraryTypes.Info> {

   @Override
   public LibraryTypes.Info convert(LibraryEntity source) {
      LibraryTypes.Info libraryInfo = new LibraryTypes.Info();

      libraryInfo.setId(source.getId().toString());
      libraryInfo.setName(source.getName());
      libraryInfo.setDescription(source.getDescription());
      libraryInfo.setCreation(source.getCreationDate());
      libraryInfo.setModified(source.getLastModifiedDate());
      // The metadata version field is filled from the entity's content version, turned into a
      // string.
      libraryInfo.setMetadataVersion(String.valueOf(source.getContentVersion()));
      // The assert only runs when Java assertions are enabled. Otherwise a non-local entity passes
      // through and is still labelled LOCAL on the next line.
      assert LibraryTypeEnum.LOCAL == source.getType();
      libraryInfo.setType(Type.LOCAL);
      Set<StorageModel> storageModels = source.getStorages();
      // The list is sized to the storage set up front, so for example three storages give three
      // locations, in the set's iteration order.
      List<Storage> storages = new ArrayList<>(storageModels.size());
      for (StorageModel storageModel : storageModels) {
         storages.add(StorageUtil.toStorage(storageModel));
      }
      libraryInfo.setStorageLocations(storages);
      return libraryInfo;
   }
}

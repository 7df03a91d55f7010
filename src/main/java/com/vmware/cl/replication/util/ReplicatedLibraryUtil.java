package com.vmware.cl.replication.util;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.content.LibraryModel;
import com.vmware.contentinternal.replication.group.LibraryTypes;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utility Functions for Master Library and Library Replicas.
 *
 */
@Component
public class ReplicatedLibraryUtil {
   @Autowired
   private LibraryRepository               libraryRepo;

   /**
    * Converts the replication library {@link LibraryTypes.UpdateSpec} to {@link LibraryModel}
    *  for update in library-ws.
    *
    * - In the case of subscribed library, the library type will be set to {@link LibraryModel.LibraryType#SUBSCRIBED}
    * - Replication specific field, groupId and subscriptionUrl will not be set
    *
    * @param libEntity
    * @param updateSpec
    */
   public LibraryModel convertUpdateSpecToLibraryModel(final LibraryEntity libEntity, final LibraryTypes.UpdateSpec updateSpec) {
      // Only name, description, type and version are copied; every other field of the model stays
      // unset.
      LibraryModel libraryUpdateSpec = new LibraryModel();
      libraryUpdateSpec.setName(updateSpec.getName());
      libraryUpdateSpec.setDescription(updateSpec.getDescription());

      // Any entity type other than LOCAL, including null, is sent as SUBSCRIBED.
      if (LibraryTypeEnum.LOCAL.equals(libEntity.getType())) {
         libraryUpdateSpec.setType(LibraryModel.LibraryType.LOCAL);
      } else {
         libraryUpdateSpec.setType(LibraryModel.LibraryType.SUBSCRIBED);
      }

      libraryUpdateSpec.setVersion(updateSpec.getVersion());

      return libraryUpdateSpec;
   }

   /**
    * Check whether the library can be a shared published library.
    *
    * @param libEntity
    */
   public boolean isLibraryMaster(LibraryEntity libEntity) {
      // Only meaningful for libraries in a replication group; this precondition is checked only
      // with assertions enabled.
      assert (libEntity.getReplicationGroupId() != null);

      // A shared library can be a master library, only if it is published
      return libEntity.isPublished();
   }

   /**
    * Check whether the library can be a shared published library.
    *
    * @param libraryId the library id to check
    */
   public boolean isLibraryMaster(URI libraryId) {
      // Loads the entity by ID and applies the same published-flag rule as the overload above.
      LibraryEntity libEntity = libraryRepo.findOne(libraryId);
      return isLibraryMaster(libEntity);
   }
}

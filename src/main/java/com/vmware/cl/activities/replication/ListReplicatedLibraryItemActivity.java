/*
 * Lists the IDs of all items in a replicated library as strings: the library is checked to exist
 * and to be replicated, then item IDs are loaded by library ID and converted from URIs.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity for getting a list of all items in a replicated library.
 */
@TransientActivity
public class ListReplicatedLibraryItemActivity extends SimpleActivity<List<String>> {

   @Autowired private LibraryValidator libraryValidator;
   @Autowired private LibraryItemRepository itemRepository;

   public ListReplicatedLibraryItemActivity() {
   }

   public ListReplicatedLibraryItemActivity(URI libraryId) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);
   }

   @Override
   public Phase phaseBegin() {
      // Validate the library exists
      LibraryEntity libEntity = libraryValidator.checkLibraryExists(getEntityId());
      // Validate the library is replicated
      libraryValidator.checkLibraryIsReplicated(libEntity);

      // Queries by the URI form of the same entity ID that was validated above; a library with no
      // items yields an empty list.
      List<URI> itemIds = itemRepository.findAllIdsByLibraryId(getEntityIdAsUri());
      List<String> stringIds = new ArrayList<>(itemIds.size());
      for (URI id : itemIds) {
         stringIds.add(id.toString());
      }
      return finish(stringIds);
   }
}

/*
 * Rejects a library update that would publish a library whose items cannot be published, and the
 * VMTX_SYNC feature flag chooses the rule. Without the flag, any vm-template item blocks
 * publishing; with it, repeated item names do. Either rule fails with InvalidArgument.
 */
package com.vmware.cl.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.content.LibraryModel;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class LibraryTypeValidator {

   @Autowired
   private LibraryItemRepository libraryItemRepo;

   @Autowired
   private FeatureManager featureManager;

   public void checkUpdateIsSupported(LibraryEntity libraryEntity, LibraryModel updateSpec) {
      // True only for a change from unpublished to published, so specs with null publish info,
      // publishing set false, or an already published library skip both checks.
      boolean publishLibrary =
            !libraryEntity.isPublished() && updateSpec.getPublishInfo() != null
                  && BooleanUtils.isTrue(updateSpec.getPublishInfo().getPublished());

      if (!featureManager.isEnabled(Feature.VMTX_SYNC)) {
         if (publishLibrary) {
            // A one-item page is enough, since only whether a vm-template item exists matters.
            PageRequest pageRequest = new PageRequest(0, 1);
            Page<URI> currentPage = libraryItemRepo.findAllIdsByLibraryIdAndItemType(
                  libraryEntity.getId(), "vm-template", pageRequest);
            if (currentPage.hasContent()) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.publish_unsupported_for_library_with_vm_template_items,
                     libraryEntity.getName(), libraryEntity.getId());
            }
         }
      }

      if (featureManager.isEnabled(Feature.VMTX_SYNC) && publishLibrary) {
         List<String> itemNames = libraryItemRepo.findAllNamesByLibraryId(libraryEntity.getId());
         // Any repeated name shrinks the set, so names a, b, a give a set of two against a list of
         // three.
         Set<String> uniqueItemNames = new HashSet<String>(itemNames);
         if (uniqueItemNames.size() < itemNames.size()) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.publish_unsupported_for_library_with_duplicate_item_names,
                  libraryEntity.getName(), libraryEntity.getId());
         }
      }

   }
}

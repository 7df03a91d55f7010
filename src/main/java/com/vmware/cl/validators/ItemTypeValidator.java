package com.vmware.cl.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.StorageModel;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator class responsible for checking whether operations supported for the given
 * {@link LibraryItemModel#type} or {@link LibraryEntity#published}.
 *
 *
 */
@Component
public class ItemTypeValidator {

   @Autowired
   private FeatureManager featureManager;

   /**
    * Method that validates if the item copy creation is supported for given
    * {@link LibraryItemModel} type.
    *
    * @throws InvalidArgument
    *         if item copy creation is not supported for given type of {@link LibraryItemModel}.
    */
   public void checkItemCopyIsSupported(LibraryItemModel itemModel) {
      // These checks all block vm-template items only; every other type passes, including a null
      // type.
      checkIsNotVmtxItem(itemModel, MessageKeys.vm_template_item_copy_unsupported);
   }

   /**
    * Method that validates if the item update session creation is supported for given
    * {@link LibraryItemModel} type.
    *
    * @throws InvalidArgument
    *         if update session creation is not supported for given type
    *         of {@link LibraryItemModel}.
    */
   public void checkUpdateSessionCreationIsSupported(LibraryItemModel itemModel) {
      checkIsNotVmtxItem(itemModel, MessageKeys.update_session_creation_unsupported_for_vm_template_item);
   }

   /**
    * Method that validates if the item download session creation is supported for given
    * {@link LibraryItemModel} type.
    *
    * @throws InvalidArgument
    *         if download session creation is not supported for given type
    *         of {@link LibraryItemModel}.
    */
   public void checkDownloadSessionCreationIsSupported(LibraryItemModel itemModel) {
      checkIsNotVmtxItem(itemModel, MessageKeys.download_session_creation_unsupported_for_vm_template_item);
   }

   /*
    * Validates that item is not a vm-template item
    */
   private void checkIsNotVmtxItem(LibraryItemModel itemModel, MessageKeys messageKey) {
      // Case is ignored, and a null type never matches, because equalsIgnoreCase returns false for
      // null.
      if ("vm-template".equalsIgnoreCase(itemModel.getType())) {
         throw VapiErrorBuilder.build(InvalidArgument.class, messageKey, itemModel.getName(),
               itemModel.getId());
      }
   }

   /**
    * Method that validates if the item update is supported.
    *
    * @param itemModel
    *        the current item.
    * @param updateSpec
    *        the update spec.
    * @throws InvalidArgument
    *         if the item type change to or from vm-template is requested.
    */
   public void checkUpdateIsSupported(LibraryItemModel itemModel, ItemModel updateSpec) {

      // A null or empty type in the spec leaves the type unchanged, so no check runs.
      if (StringUtils.isNotEmpty(updateSpec.getType())) {

         // Both directions are refused: changing to vm-template and changing away from it.
         // Changing between two other types passes, and so does a case-only change such as
         // "VM-TEMPLATE".
         if (!"vm-template".equalsIgnoreCase(itemModel.getType())
               && "vm-template".equalsIgnoreCase(updateSpec.getType())) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.item_type_update_to_vm_template_item_unsupported, itemModel.getName(),
                  itemModel.getId(), itemModel.getType(), updateSpec.getType());
         }

         if ("vm-template".equalsIgnoreCase(itemModel.getType())
               && !"vm-template".equalsIgnoreCase(updateSpec.getType())) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.item_type_update_from_vm_template_item_unsupported, itemModel.getName(),
                  itemModel.getId(), itemModel.getType(), updateSpec.getType());
         }
      }
   }

   /**
    * Validates if {@link LibraryItemModel} with the given type is supported in storages backing the
    * given {@link LibraryEntity}
    *
    * @param itemType
    * @param libraryEntity
    */
   public void checkItemCreateIsSupportedInLibrary(String itemType, LibraryEntity libraryEntity) {
      // Only vm-template items have storage and publish rules; all other types pass.
      if ("vm-template".equalsIgnoreCase(itemType)) {
         // Only the first storage from the iterator is inspected; this assertion runs only when
         // the JVM has assertions enabled.
         assert libraryEntity.getStorages().size() == 1;
         if (!"Datastore"
               .equalsIgnoreCase(((StorageModel) libraryEntity.getStorages().iterator().next()).getType())) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_library_storage_for_vm_template_item, libraryEntity.getName(),
                  libraryEntity.getId());
         }

         // A null published flag counts as not published.
         if (BooleanUtils.isTrue(libraryEntity.isPublished())) {
            // The feature check comes first, so with VMTX_SYNC off that error is reported even
            // when remote publish is also optimized.
            if (!featureManager.isEnabled(Feature.VMTX_SYNC)) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.vm_template_item_create_unsupported_in_published_library,
                     libraryEntity.getName(), libraryEntity.getId());
            }
            if (BooleanUtils.isTrue(libraryEntity.getOptimizedRemotePublish())) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.vm_template_item_create_unsupported_in_remote_optimized_published_library,
                     libraryEntity.getName(), libraryEntity.getId());
            }
         }
      }
   }

   /**
    * Validates if the publish request is supported for the given {@link LibraryItemModel}
    *
    * @param itemModel
    */
   public void checkPublishIsSupported(LibraryItemModel itemModel) {
      // Publishing is allowed only for vm-template; a null type is rejected.
      if (!"vm-template".equalsIgnoreCase(itemModel.getType())) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.item_type_publish_unsupported,
               itemModel.getName(), itemModel.getId(), itemModel.getType());
      }
   }

   /**
    * Reports if publish request is supported for the given item spec based on supported item types
    *
    * @param itemModel
    */
   public boolean isPublishSupported(ItemModel itemModel) {
      // Non-throwing counterpart of checkPublishIsSupported for an API spec; a null type gives
      // false.
      return "vm-template".equalsIgnoreCase(itemModel.getType());
   }

   /**
    * Validates if the sync request is supported for the given {@link LibraryItemModel}.
    *
    * @param itemModel
    */
   public void checkSyncIsSupported(LibraryItemModel itemModel) {
      checkIsNotVmtxItem(itemModel, MessageKeys.vm_template_item_sync_unsupported);
   }
}

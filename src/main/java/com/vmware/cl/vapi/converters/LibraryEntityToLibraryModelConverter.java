/*
 * Builds the public library model from a stored library entity. It copies the common fields first
 * and maps the entity type to the API library type. It then fills either publish info for a local
 * library or subscription info for any other type. Storage backings are converted one by one
 * through the storage utility. Passwords are never copied and are always set to null.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.SourceInfo;
import com.vmware.content.library.SubscriptionInfo;

import java.net.URI;
import java.util.ArrayList;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class LibraryEntityToLibraryModelConverter implements
      Converter<LibraryEntity, LibraryModel> {

   @Override
   public LibraryModel convert(LibraryEntity source) {
      LibraryModel library = new LibraryModel();

      library.setCreationTime(source.getCreationDate());
      library.setDescription(source.getDescription());
      // A null description is replaced by an empty string, so callers always get a non-null value.
      if (library.getDescription() == null) {
         library.setDescription("");
      }

      library.setId(source.getId().toString());
      library.setLastModifiedTime(source.getLastModifiedDate());
      library.setLastSyncTime(source.getLastSyncDate());
      library.setName(source.getName());
      library.setVersion(Long.toString(source.getVersion()));
      library.setServerGuid(source.getServerGuid());

      // Only LOCAL and SUBSCRIBED are mapped. Any other entity type leaves the type null, and the
      // branch further down then treats that library as subscribed because its type is not LOCAL.
      switch (source.getType()) {
         case LOCAL:
            library.setType(LibraryModel.LibraryType.LOCAL);
            break;
         case SUBSCRIBED:
            library.setType(LibraryModel.LibraryType.SUBSCRIBED);
            break;
      }

      // Optimization info is only created when the entity has an explicit value. A null value
      // leaves the whole optimization info unset rather than set to false.
      if (source.getOptimizedRemotePublish() != null) {
         library.setOptimizationInfo(new OptimizationInfo());
         library.getOptimizationInfo().setOptimizeRemotePublishing(
               source.getOptimizedRemotePublish());
      }

      // The backings list is set even when the entity has no storages, so it is empty rather than
      // null.
      library.setStorageBackings(new ArrayList<>(1));
      for (StorageModel storageModel : source.getStorages()) {
         library.getStorageBackings().add(StorageUtil.toStorageBacking(storageModel));
      }

      // A local library gets publish info only and a non-local one gets subscription info only.
      // The other block stays null.
      if (LibraryModel.LibraryType.LOCAL.equals(library.getType())) {
         library.setPublishInfo(new PublishInfo());
         library.getPublishInfo().setPassword(null);
         library.getPublishInfo().setUserName(source.getPublishUserName());
         library.getPublishInfo().setPersistJsonEnabled(source.isPersistJsonEnabled());
         library.getPublishInfo().setPublishUrl(source.getPublishUrl());
         library.getPublishInfo().setPublished(source.isPublished());
         // Only BASIC is carried over as BASIC. Every other stored method is reported as NONE.
         if (source.getPublishAuthenticationMethod().equals(PublishInfo.AuthenticationMethod.BASIC)) {
            library.getPublishInfo().setAuthenticationMethod(PublishInfo.AuthenticationMethod.BASIC);
         } else {
            library.getPublishInfo().setAuthenticationMethod(PublishInfo.AuthenticationMethod.NONE);
         }
      } else {
         library.setSubscriptionInfo(new SubscriptionInfo());
         library.getSubscriptionInfo().setAutomaticSyncEnabled(source.isAutoSyncEnabled());
         library.getSubscriptionInfo().setOnDemand(source.isSubscriptionOnDemand());
         library.getSubscriptionInfo().setPassword(null);
         library.getSubscriptionInfo().setSslThumbprint(source.getSubscriptionSslThumbprint());
         library.getSubscriptionInfo().setSubscriptionUrl(source.getSubscriptionUrl());
         library.getSubscriptionInfo().setUserName(source.getSubscriptionUserName());

         // The same collapse applies to subscriptions: anything other than BASIC becomes NONE.
         if (source.getSubscriptionAuthenticationMethod().equals(
               com.vmware.content.library.SubscriptionInfo.AuthenticationMethod.BASIC)) {
            library.getSubscriptionInfo().setAuthenticationMethod(
                  com.vmware.content.library.SubscriptionInfo.AuthenticationMethod.BASIC);
         } else {
            library.getSubscriptionInfo().setAuthenticationMethod(
                  com.vmware.content.library.SubscriptionInfo.AuthenticationMethod.NONE);
         }

         URI sourceLibraryId = source.getSourceLibraryId();
         URI subscriptionId = source.getSubscriptionId();
         // Source info is created when at least one of the two ids exists, and the missing one is
         // left null. For example, a subscription id alone gives source info with a null source
         // library.
         if (sourceLibraryId != null || subscriptionId != null) {
            SourceInfo sourceInfo = new SourceInfo();

            sourceInfo.setSourceLibrary(sourceLibraryId != null ? sourceLibraryId.toString()
                  : null);
            sourceInfo.setSubscription(subscriptionId != null ? subscriptionId.toString()
                  : null);

            library.getSubscriptionInfo().setSourceInfo(sourceInfo);
         }
      }

      return library;
   }
}

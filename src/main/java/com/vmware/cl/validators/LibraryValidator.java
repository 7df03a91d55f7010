package com.vmware.cl.validators;

import static com.vmware.cl.validators.ValidatorConstants.MAX_STORAGE_PATH_LENGTH;

import com.vmware.cl.exception.InvalidElementTypeException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.replication.util.ReplicatedLibraryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.storage.validators.PathValidator;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.clients.ClientFactory;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidElementConfiguration;
import com.vmware.vapi.std.errors.InvalidElementType;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcenterServersInfo;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is used do the common capabilities for library validations.
 *
 */
@Component
public class LibraryValidator {

   @Autowired
   private LibraryRepository libraryRepo;
   @Autowired
   private ClientFactory vcspClientFactory;
   @Autowired
   private StorageService storageService;
   @Autowired
   private GeneralValidator generalValidator;
   @Autowired
   private IdUtilityService idUtilityService;
   @Autowired
   private PathValidator pathValidator;
   @Autowired
   private VcenterServersInfo vcenterServersInfo;
   @Autowired
   private ReplicatedLibraryUtil replicatedLibraryUtil;

   private CryptoService cryptoService;

   private SubscriptionRepository subscriptionRepository;

   @Autowired
   public LibraryValidator(CryptoService cryptoService,
         SubscriptionRepository subscriptionRepository) {
      this.cryptoService = cryptoService;
      this.subscriptionRepository = subscriptionRepository;
   }

   /**
    * Checks if the library with the specified id exists in the database. Throws an exception if it doesn't exist.
    * Validates and converts the passed in String id to a proper URI.
    *
    * @param libraryId
    *    The id of the library to be checked.
    * @return The specified library from the database.
    * @throws NotFound
    *    when the library doesn't exist
    * @throws InvalidArgument
    *    when the libraryId format is invalid
    */
   public LibraryEntity checkLibraryExists(String libraryId) {
      URI libraryUri = generalValidator.checkId(libraryId, MessageKeys.library_not_found);
      return checkLibraryExists(libraryUri);
   }

   /**
    * Checks if the library with the specified id exists in the database. Throws an exception if it doesn't exist.
    *
    * @param libraryId
    *    The id of the library to be checked.
    * @return The specified library from the database.
    * @throws NotFound
    *    when the library doesn't exist
    */
   public LibraryEntity checkLibraryExists(URI libraryId) {
      LibraryEntity libraryModel = libraryRepo.findOne(libraryId);
      if (libraryModel == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found,
               libraryId.toString());
      }
      return libraryModel;
   }

   /**
    * Checks if the library is subscribed. Throws an exception if it isn't.
    *
    * @param library
    *    The library to be checked.
    * @throws InvalidElementType
    *    when the library is not subscribed
    */
   public void checkLibraryIsSubscribed(LibraryEntity library) {
      if (!LibraryTypeEnum.SUBSCRIBED.equals(library.getType())) {
         throw VapiErrorBuilder.build(InvalidElementType.class,
               MessageKeys.library_not_subscribed, library.getId().toString());
      }
   }

   /**
    * Checks if the library is not subscribed. Throws an exception if it is.
    *
    * @param library
    *    The library to be checked.
    * @throws InvalidElementType
    *    when the library is subscribed, meaning the subscription action shouldn't be allowed
    */
   public void checkLibraryIsNotSubscribed(LibraryEntity library) {
      // A subscribed library that belongs to a replication group gets the not-master message
      // instead of the plain subscribed message.
      if (LibraryTypeEnum.SUBSCRIBED.equals(library.getType())) {
         if (library.getReplicationGroupId() != null) {
            throw VapiErrorBuilder.build(InvalidElementType.class,
                  MessageKeys.replicated_library_not_master, library.getId(),
                  library.getReplicationGroupId());
         } else {
            throw VapiErrorBuilder.build(InvalidElementType.class,
                  MessageKeys.library_subscribed, library.getId().toString());
         }
      }
   }

   /**
    * Checks if the library is local and not published.
    *
    * @param library
    *    The library to be checked.
    * @throws InvalidElementType
    *    when the library is not local or is published
    */
   public void checkLibraryIsLocal(LibraryEntity library) {
      checkLibraryType(library, LibraryTypeEnum.LOCAL);
      // A LOCAL library that is published fails too, because this operation requires an
      // unpublished library.
      if (library.isPublished()) {
         throw VapiErrorBuilder.build(InvalidElementType.class,
               MessageKeys.operation_requires_local_library);
      }
   }

   /**
    * Checks if the library is published.
    *
    * @param library
    *    The library to be checked.
    * @throws NotAllowedInCurrentState
    *    when the library is not published
    */
   public void checkLibraryIsPublished(LibraryEntity library) {
      if (!library.isPublished()) {
         throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
               MessageKeys.operation_requires_published_library);
      }
   }

   /**
    * Checks if the library has the expected type.
    *
    * @param library
    *    The library to be checked.
    * @param expectedType
    *    The type the library must have.
    * @throws InvalidElementType
    *    when the library has another type
    */
   public void checkLibraryType(LibraryEntity library, LibraryTypeEnum expectedType) {
      // Enum identity comparison; a library with a null type never matches.
      if (expectedType != library.getType()) {
         throw VapiErrorBuilder.build(InvalidElementType.class, MessageKeys.wrong_library_type,
               library.getId().toString(), expectedType.name());
      }
   }

   /**
    * Checks that the library type is LOCAL or SUBSCRIBED.
    *
    * @param type
    *    The library type to be checked.
    * @throws InvalidElementTypeException
    *    when the type is neither LOCAL nor SUBSCRIBED
    */
   public void checkLibraryTypeIsAllowed(LibraryModel.LibraryType type) {
      // A null type is rejected as well, because it equals neither constant.
      if (!LibraryModel.LibraryType.LOCAL.equals(type)
            && !LibraryModel.LibraryType.SUBSCRIBED.equals(type)) {
         throw new InvalidElementTypeException("Library type should be LOCAL or SUBSCRIBED.");
      }
   }

   /**
    * Checks if the library is subscribed on demand.
    *
    * @param library
    *    The library to be checked.
    * @throws InvalidElementConfiguration
    *    when the library is not subscribed on demand
    */
   public void checkLibraryIsSubscribedOnDemand(LibraryEntity library) {
      if (!library.isSubscriptionOnDemand()) {
         throw VapiErrorBuilder.build(InvalidElementConfiguration.class,
               MessageKeys.library_not_subscribed_on_demand, library.getId().toString());
      }
   }

   /**
    * Checks if the library is subscribed. Throws an exception if it isn't.
    *
    * @param library
    *    The library to be checked.
    * @param requireOnDemand
    *    whether the library must also be subscribed on demand
    * @throws InvalidElementType
    *    when the library is not subscribed
    * @throws NotAllowedInCurrentState
    *    when 'requireOnDemand' is true, but the subscribed library is not subscribedOnDemand
    */
   public void checkLibraryIsSubscribed(LibraryEntity library, boolean requireOnDemand) {
      checkLibraryIsSubscribed(library);
      // The type check runs first, so a non-subscribed library always gets InvalidElementType,
      // never NotAllowedInCurrentState.
      if (requireOnDemand && !library.isSubscriptionOnDemand()) {
         throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
               MessageKeys.library_not_subscribed_on_demand, library.getId().toString());
      }
   }

   /**
    * Checks if the library is replicated in some group.
    *
    * @param library
    *    The library to be checked.
    * @throws InvalidElementType
    *    when the library is not replicated in a group
    */
   public void checkLibraryIsReplicated(LibraryEntity library) {
      if (library.getReplicationGroupId() == null) {
         throw VapiErrorBuilder.build(InvalidElementType.class, MessageKeys.library_not_replicated,
               library.getId());
      }
   }

   /**
    * Checks if the library is replicated in some group.
    *
    * @param libraryId
    *    The id of the library to be checked.
    * @throws NotFound
    *    when the library doesn't exist
    * @throws InvalidElementType
    *    when the library is not replicated in a group
    */
   public void checkLibraryIsReplicated(URI libraryId) {
      LibraryEntity library = checkLibraryExists(libraryId);
      checkLibraryIsReplicated(library);
   }

   /**
    * Checks if the library is master in its replication group.
    *
    * @param library
    *    The library to be checked.
    * @throws InvalidElementType
    *    when the library is not master in its replication group
    */
   public void checkLibraryIsMaster(LibraryEntity library) {
      // A library outside any group fails with not-replicated before mastership is asked.
      checkLibraryIsReplicated(library);
      if (!replicatedLibraryUtil.isLibraryMaster(library)) {
         throw VapiErrorBuilder.build(InvalidElementType.class, MessageKeys.replicated_library_not_master, library.getId(),
            library.getReplicationGroupId());
      }
   }

   /**
    * Checks if the library is replicated and master in its replication group.
    *
    * @param libraryId
    *    The id of the library to be checked.
    * @return The library if it is replicated and master.
    * @throws NotFound
    *    when the library doesn't exist
    * @throws InvalidElementType
    *    when the library is not replicated or not master in its replication group
    */
   public LibraryEntity checkLibraryIsMaster(URI libraryId) {
      LibraryEntity library = checkLibraryExists(libraryId);
      checkLibraryIsMaster(library);
      return library;
   }

   /**
    * Checks the storage backing for creating library.
    *
    * @param storageBackings
    *    storage backings for storing library file
    * @exception InvalidArgument
    *    thrown if the specified storage backing is invalid
    */
   public void checkStorageBacking(String libraryName, String libraryServerGuid,
            List<StorageBacking> storageBackings) {
      // Expects a non-empty list; only the first backing is validated, and a call with an empty
      // list fails on this get before any check runs.
      StorageBacking backing = storageBackings.get(0);
      if (StorageBacking.Type.OTHER.equals(backing.getType())) {
         validateBackingOfTypeOther(libraryName, backing);
      }
      // A datastore id without an embedded server GUID skips the cross-server checks entirely.
      if (StorageBacking.Type.DATASTORE.equals(backing.getType())
            && ClsIdUtils.hasServerGuid(backing.getDatastoreId())) {
         validateBackingOfTypeDatastoreWithServerGuid(libraryName, libraryServerGuid, backing);
      }
   }

   private void validateBackingOfTypeOther(String libraryName, StorageBacking backing) {
      URI storageUri = backing.getStorageUri();
      // The limit applies to the whole URI string, scheme included, so a 2049-character URI is
      // rejected even if its path is short.
      if (storageUri.toString().length() > MAX_STORAGE_PATH_LENGTH) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long,
               "storageUri", MAX_STORAGE_PATH_LENGTH);
      }
      // Only file and NFS schemes get further checks; any other scheme passes after the length
      // check.
      if (PathValidator.isFileScheme(storageUri)) {
         pathValidator.checkStorageUriFileSchemeForSpecialCharacters(libraryName, storageUri);
         pathValidator.checkIfValidFileBacking(libraryName, storageUri);
      } else if (PathValidator.isNfsScheme(storageUri)) {
         pathValidator.checkNfsUri(storageUri);
      }
   }

   private void validateBackingOfTypeDatastoreWithServerGuid(String libraryName,
         String libraryServerGuid, StorageBacking backing) {
      String datastoreServerGuid = ClsIdUtils.getServerGuid(backing.getDatastoreId());

      // The datastore's server must be known before ownership is compared, so an unknown GUID is
      // reported even when storage is not managed by a server.
      if (!vcenterServersInfo.hasVcenter(datastoreServerGuid)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_datastore_server_guid_not_available, libraryName,
               datastoreServerGuid);
      }
      // A create spec without a server GUID is compared against the local server's GUID.
      if (libraryServerGuid == null) {
         libraryServerGuid = idUtilityService.getServerGuid();
      }
      // The GUID comparison ignores case, so "ABC" and "abc" match, and it only applies when
      // storage is managed by a server.
      if (idUtilityService.isStorageManagedByServer()
            && !datastoreServerGuid.equalsIgnoreCase(libraryServerGuid)) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_datastore_server_guid,
               libraryName, datastoreServerGuid, libraryServerGuid);
      }
   }

   /**
    * Checks the publication and subscription information for a vCenter Content Library.
    *
    * @param  model
    *    library model to update
    * @param  spec
    *    library spec to update for an existing library
    * @exception  InvalidElementType
    *    thrown if the specified library information is invalid
    */
   public void checkPubSubInfo(LibraryEntity model, LibraryModel spec) {
      // Type and info kind must agree: a LOCAL library cannot take subscription info and a
      // SUBSCRIBED one cannot take publish info; other types pass.
      if (LibraryTypeEnum.LOCAL.equals(model.getType())
            && (spec.getSubscriptionInfo() != null)) {
         throw VapiErrorBuilder.build(InvalidElementType.class,
               MessageKeys.cannot_update_subscription_info_of_published_library,
               model.getId().toString());
      } else if (LibraryTypeEnum.SUBSCRIBED.equals(model.getType())
            && (spec.getPublishInfo() != null)) {
         throw VapiErrorBuilder.build(InvalidElementType.class,
               MessageKeys.cannot_update_publish_info_of_subscribed_library,
               model.getId().toString());
      }
   }

   /**
    * Checks if a subscription URL is valid and if a vCenter Content Library can be accessed
    * on the url. The following check is made.
    *
    * 1. Connect to the vCenter Content Library at subscription URL.
    * 2. Get vCenter Content Library from vCenter Server.
    *
    * @param  subscriptionInfo
    *    subscription spec to check
    * @exception  InvalidArgument
    *    thrown if the SubscriptionUrl is invalid
    * @exception  ResourceInaccessible
    *    thrown if a connection to the VCSP server cannot be established with
    *    the specified parameters
    */
   public void checkSubscriptionUrl(SubscriptionInfo subscriptionInfo) {
      if ((subscriptionInfo != null) && (subscriptionInfo.getSubscriptionUrl() != null)) {
         final URI uri = subscriptionInfo.getSubscriptionUrl();
         final String userName = subscriptionInfo.getUserName();
         final String sslThumbprint = subscriptionInfo.getSslThumbprint();

         // The password stays a char array from spec to client.
         final char[] clearTextPassword = subscriptionInfo.getPassword();
         // Create a client for the subscription URL and get the library on this client
         try (Client vcspClient = vcspClientFactory.getClient(uri, sslThumbprint, userName,
               clearTextPassword);) {
            vcspClient.getLibrary();
         } catch (InvalidArgument ex) {
            // Do not wrap the exception.
            throw ex;
         } catch (ResourceInaccessible ex) {
            // Do not wrap the exception.
            throw ex;
         } catch (Exception ex) {
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.connection_to_vcsp_server_failed, uri);
         }
      }
   }

   /**
    * Checks if json persistence can be enabled for the publication and the storage
    * backing of a local library.
    *
    * Error is thrown only if
    *
    * 1. json persistence is explicitly enabled while the library is not published.
    * 2. json persistence is enabled on a storage backing that is not nfs or smb
    *    and is not supported by the storage service.
    *
    * @param  model
    *    library model to update, null on create
    * @param  spec
    *    library spec to create, or update for an existing library
    * @exception InvalidArgument
    *    thrown if json persistence cannot be enabled for the library
    */
   public void checkPubLibraryJsonPersistence(LibraryEntity model, LibraryModel spec) {
      boolean persistJsonEnabled = false;
      boolean published = false;
      URI storageUri = null;

      if (model != null) {
         /*
          * Only check if update is occurring and model type is LOCAL.
          */
         if (model.getType() != LibraryTypeEnum.LOCAL) {
            return;
         }

         persistJsonEnabled = model.isPersistJsonEnabled();
         published = model.isPublished();

         Set<StorageModel> storages = model.getStorages();
         assert(storages.size() == 1);
         StorageModel storage = storages.iterator().next();
         storageUri = storage.getStorageUri();
      } else {
         List<StorageBacking> storageBackings = spec.getStorageBackings();
         if (storageBackings != null && storageBackings.size() > 0) {
            storageUri = storageBackings.get(0).getStorageUri();
         }
      }

      // A spec with no type counts as LOCAL, so an update that omits the type is still checked.
      if (spec.getType() != null
          && !(spec.getType() == LibraryModel.LibraryType.LOCAL)) {
         return;
      }

      // Spec values override stored values only where the spec sets them; unset fields keep the
      // model values, or false on create.
      PublishInfo pubInfo = spec.getPublishInfo();
      if (pubInfo != null) {
         if (pubInfo.getPublished() != null) {
            published = pubInfo.getPublished();
         }
         if (pubInfo.getPersistJsonEnabled() != null) {
            persistJsonEnabled = pubInfo.getPersistJsonEnabled();
         }
         // This error needs the spec itself to carry persistJsonEnabled. Example: a stored library
         // with JSON persistence that is unpublished by a spec lacking that field passes here and
         // only faces the storage check below.
         if (!published && persistJsonEnabled && pubInfo.getPersistJsonEnabled() != null) {
            /*
             * Attempting to enable json persistence on a non-published library.
             */
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.cannot_enable_json_persistence_of_non_published_library);
         }
      }
      // NFS and SMB backings are always accepted for JSON persistence; other schemes depend on the
      // storage service. Without a known storage URI this check is skipped.
      if (persistJsonEnabled && storageUri != null &&
            !PathValidator.isNfsScheme(storageUri) &&
            !PathValidator.isSmbScheme(storageUri) &&
            !storageService.jsonPersistenceSupported(storageUri)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.library_json_persistence_unsupported_on_storage_backing,
               storageUri);
      }
   }

   /**
    * Check the library storage backing, publication, and subscription information for a vCenter
    * Content Library.
    *
    * @param  spec
    *    library spec to create
    * @exception  InvalidArgument
    *    thrown if the specified library information is invalid
    */
   public void checkCreateLibrarySpec(LibraryModel spec) {

      // The type check runs first so the branches below see only LOCAL or SUBSCRIBED, and the
      // remote subscription URL is contacted only after the local checks pass.
      checkLibraryTypeIsAllowed(spec.getType());
      checkStorageBacking(spec.getName(), spec.getServerGuid(), spec.getStorageBackings());
      checkOptimizedRemotePublishCompatibilityForCreate(spec);

      // Check publication information only for local library
      if (LibraryModel.LibraryType.LOCAL.equals(spec.getType())) {
         checkPubLibraryJsonPersistence(null, spec);
      }

      // Check subscription url for subscribed library
      if (LibraryModel.LibraryType.SUBSCRIBED.equals(spec.getType())) {
         checkSubscriptionUrl(spec.getSubscriptionInfo());
      }
   }

   /**
    * Checks that optimizeRemotePublishing is only set on create for a local library
    * that is published.
    */
   public void checkOptimizedRemotePublishCompatibilityForCreate(LibraryModel createSpec) {
      // A null optimization flag means no check. Once set, even to false, a SUBSCRIBED spec is
      // rejected and a LOCAL spec needs published explicitly true; other types pass.
      if (isOptimizedRemotePublishSet(createSpec)) {
         if (LibraryModel.LibraryType.LOCAL.equals(createSpec.getType())) {
            if (!isPublishedSetToTrue(createSpec)) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.optimize_for_remote_publish_not_applicable_for_non_published_library);
            }
         }
         if (LibraryModel.LibraryType.SUBSCRIBED.equals(createSpec.getType())) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.optimize_for_remote_publish_not_applicable_for_subscribed_library);
         }
      }
   }

   /**
    * Check the library storage backing, publication, and subscription information for a vCenter
    * Content Library.
    *
    * @param library
    *    library to be updated
    * @param  updateSpec
    *    library spec to update
    * @exception  InvalidArgument
    *    thrown if the specified library information is invalid
    */
   public void checkUpdateLibrarySpec(LibraryEntity library, LibraryModel updateSpec) {
      // Order matters: unpublishing a library that has subscriptions is rejected before the
      // current password is verified.
      checkPublishedLibrarySubscriptionsForUpdate(library, updateSpec);
      checkOptimizedRemotePublishCompatibilityForUpdate(library, updateSpec);
      checkPubSubInfo(library, updateSpec);
      checkPubLibraryPassword(library, updateSpec);

      // Check publication information only for local library
      if (LibraryTypeEnum.LOCAL.equals(library.getType())) {
         checkPubLibraryJsonPersistence(library, updateSpec);
      } else if (LibraryTypeEnum.SUBSCRIBED.equals(library.getType())) {
         // Check subscription info only for subscribed library
         SubscriptionInfo subInfo = updateSpec.getSubscriptionInfo();
         if (subInfo != null) {
            // When the spec omits the password, the stored one is decrypted into the caller's
            // SubscriptionInfo, so the spec object holds it after this method returns.
            if (library.getSubscriptionPassword() != null && subInfo.getPassword() == null) {
               // If the password is not specified in update spec, we take
               // existing password for subscription url check
               subInfo.setPassword(cryptoService.decrypt(library.getSubscriptionPassword()));
            }
            checkSubscriptionUrl(subInfo);
         }
      } else {
         throw VapiErrorBuilder.build(InvalidElementType.class, MessageKeys.invalid_library_type,
               updateSpec.getType().toString());
      }
   }

   public void checkOptimizedRemotePublishCompatibilityForUpdate(LibraryEntity library,
         LibraryModel updateSpec) {
      // Stored value may be null; it is compared as is.
      Boolean optimizeRemotePublishing = library.getOptimizedRemotePublish();
      if (library.isPublished() && Boolean.TRUE.equals(optimizeRemotePublishing)) {
         if (updateSpec.getPublishInfo() != null) {
            // Now if someone is trying to update the published flag for a published library
            boolean updatePublishedFlag = Boolean.FALSE.equals(updateSpec.getPublishInfo()
                  .getPublished());
            if (updatePublishedFlag) {
               // Throw exception if someone is trying to unpublish
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.optimized_for_remote_publish_cannot_be_unpublished);
            }
         }
      }
      if (isOptimizedRemotePublishSet(updateSpec)) {
         // If optimizedForRemotePublish is trying to be set in the update
         OptimizationInfo optimizationsInfo = updateSpec.getOptimizationInfo();
         Boolean updatedOptimizedRemotePublish = optimizationsInfo.getOptimizeRemotePublishing();
         // The flag can only be restated, never changed. Example: stored null and spec false
         // differ, so the update is rejected.
         if (!ObjectUtils.equals(optimizeRemotePublishing, updatedOptimizedRemotePublish)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.optimize_for_remote_publish_cannot_be_changed);
         }
      }
   }

   private boolean isOptimizedRemotePublishSet(LibraryModel spec) {
      OptimizationInfo optsInfo = spec.getOptimizationInfo();
      if (optsInfo != null && optsInfo.getOptimizeRemotePublishing() != null) {
         return true;
      }
      return false;
   }

   /**
    * Unpublishing is refused while any subscription still references this library; a spec that
    * leaves published null or true is not affected.
    */
   private void checkPublishedLibrarySubscriptionsForUpdate(LibraryEntity library,
         LibraryModel updateSpec) {
      PublishInfo publishInfo = updateSpec.getPublishInfo();
      if (library.isPublished()
            && publishInfo != null
            && Boolean.FALSE.equals(publishInfo.getPublished())) {
         if (CollectionUtils.isNotEmpty(
               subscriptionRepository.findAllIdsByPublishedLibraryId(library.getId()))) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.library_with_subscriptions_cannot_be_unpublished, library.getId());
         }
      }
   }

   private boolean isPublishedSetToTrue(LibraryModel spec) {
      PublishInfo pubInfo = spec.getPublishInfo();
      if (pubInfo != null && Boolean.TRUE.equals(pubInfo.getPublished())) {
         return true;
      }
      return false;
   }

   /**
    * Checks that the current password is correct when a new one is requested.
    *
    * @param library The library to check
    * @param updateSpec The proposed update data
    * @throws InvalidArgument if the current password is needed but missing,
    *            or incorrect
    */
   public void checkPubLibraryPassword(LibraryEntity library, LibraryModel updateSpec) {
      /* If no publication info is specified clearly, then this check is fine to skip */
      if (updateSpec.getPublishInfo() == null) {
         return;
      }
      // The current password is only demanded when the stored method is BASIC; libraries with
      // other methods skip this check.
      if (library.getPublishAuthenticationMethod() == PublishInfo.AuthenticationMethod.BASIC) {
         PublishInfo info = updateSpec.getPublishInfo();
         boolean changePassword =
               info.getPassword() != null;
         boolean disablePassword =
               PublishInfo.AuthenticationMethod.NONE.equals(info.getAuthenticationMethod());
         boolean disablePublishing =
            library.isPublished() && Boolean.FALSE.equals(info.getPublished());
         // Changing the password, switching to NONE, or unpublishing a published library each
         // require the current password.
         if (changePassword || disablePassword || disablePublishing) {
            char[] currentPassword = info.getCurrentPassword();
            if (currentPassword == null) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.validate_authentication_missing_current_password,
                     library.getName(), library.getId());
            }
            char[] expectedPassword = library.getPublishPassword();
            // The supplied clear-text password is checked against the stored hash, never
            // decrypted.
            if (!cryptoService.checkHash(currentPassword, expectedPassword)) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.validate_authentication_incorrect_current_password,
                     library.getName(), library.getId());
            }
         }
      }
   }

}

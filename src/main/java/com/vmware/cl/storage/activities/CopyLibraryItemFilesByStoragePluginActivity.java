/*
 * Copies the latest files of a source library item into a destination item through the destination
 * storage plugin, and carries over the source's type adapter data and content version. phaseBegin
 * adds one new file record per source file to the destination item's latest version, with each
 * href pointing at the destination upload endpoint, and remembers each file's source href by its
 * unique name. phaseCopy hands that map to the plugin, which returns futures by key, and
 * phaseCopyFilesComplete gathers them. After a full success the destination version takes the
 * source content version. For a published library with JSON persistence enabled, a child activity
 * also writes the item JSON.
 */
package com.vmware.cl.storage.activities;

import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.TypeAdapterModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.repositories.TypeAdapterRepository;
import com.vmware.cl.storage.StoragePlugin;
import com.vmware.cl.storage.StorageProvider;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterJsonMapper;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.vcsp.activities.PersistLibraryItemJsonActivity;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Submitted by CopyLibraryItemFilesActivity when the plugin can copy between the two storages. It
 * expects source and destination storage URIs with the same scheme, which phaseCopy asserts.
 */
@PropagateCancelation
@TransientActivity
public class CopyLibraryItemFilesByStoragePluginActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory
         .getLogger(CopyLibraryItemFilesByStoragePluginActivity.class);

   private static final CopyLibraryItemFilesByStoragePluginActivity PHASES =
         Phases.of(CopyLibraryItemFilesByStoragePluginActivity.class);

   /**
    * Key of the JSON persistence child's future, registered in phaseCopyFilesComplete and read in
    * phasePersistJsonCompletion.
    */
   private static final String PERSIST_JSON_FUTURE = "persist-json-future";

   @Autowired
   private StorageProvider storageProvider;
   @Autowired
   private TypeAdapterManager typeAdapterManager;

   @Autowired
   private LibraryRepository libraryRepository;
   @Autowired
   private LibraryRepositoryUtil libraryRepositoryUtil;
   @Autowired
   private LibraryItemVersionRepository libraryItemVersionRepository;
   @Autowired
   private LibraryItemRepository libraryItemRepository;
   @Autowired
   private LibraryItemRepositoryUtil libraryItemRepositoryUtil;
   @Autowired
   private TypeAdapterJsonMapper typeAdapterJsonMapper;
   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private InvSvcPublisher invSvcPublisher;
   @Autowired
   ChangeDataCapturer changeDataCapturer;
   @Autowired
   private TypeAdapterRepository typeAdapterRepository;

   private URI srcLibraryId;
   private URI srcStorageUri;
   private URI srcLibraryItemId;
   /**
    * Content version of the source version, captured in phaseBegin and written onto the
    * destination version only after every file copies.
    */
   private long srcContentVersion;
   /**
    * Maps each unique file name to its source href. Built in phaseBegin and passed to the plugin
    * in phaseCopy; it stays empty when the source has no files.
    */
   private Map<String, URI> fileHrefMap;
   private URI destLibraryId;
   private URI destStorageUri;
   private URI destLibraryItemId;
   /**
    * Set only when phaseBegin queued a create change; publishTypeAdapterData uses it to queue the
    * matching modify.
    */
   private Class<? extends Structure> typeAdapterType;
   /**
    * Id of the destination's latest version at phaseBegin; every new file record and the final
    * update target this version.
    */
   private URI versionId;

   public CopyLibraryItemFilesByStoragePluginActivity() {
   }

   public CopyLibraryItemFilesByStoragePluginActivity(URI srcStorageUri, URI srcLibraryId,
         URI srcLibraryItemId, URI destStorageUri, URI destLibraryId, URI destLibraryItemId) {
      // The destination item id goes to the base class along with a freshly generated handle.
      super(ClsIdUtils.generateActivityHandle(), destLibraryItemId);
      this.srcLibraryId = srcLibraryId;
      this.srcStorageUri = srcStorageUri;
      this.srcLibraryItemId = srcLibraryItemId;
      this.destLibraryId = destLibraryId;
      this.destStorageUri = destStorageUri;
      this.destLibraryItemId = destLibraryItemId;
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public Phase phaseBegin() {
      List<FileModel> fileList = libraryItemRepositoryUtil.getLatestFiles(srcLibraryItemId);
      fileHrefMap = new HashMap<>();

      // No files means nothing to copy, so the activity ends before versionId, type adapter data
      // or content version are touched.
      if (fileList.size() == 0) {
         return finish();
      }

      LibraryItemVersionModel libraryItemVersion =
            libraryItemRepositoryUtil.getLatestVersion(destLibraryItemId);
      versionId = libraryItemVersion.getId();
      for (FileModel srcFile : fileList) {
         // The new record gets a fresh id and copies the source file's metadata; only the href
         // differs, and it is set below to the destination endpoint.
         FileModel file = new FileModel();
         file.setId(ClsIdUtils.generateId());
         file.setSize(srcFile.getSize());
         file.setChecksum(srcFile.getChecksum());
         file.setName(srcFile.getName());
         file.setUniqueName(srcFile.getUniqueName());
         file.setVersion(srcFile.getVersion());
         file.setGenerationNum(srcFile.getGenerationNum());
         // The source href is kept here because the new record's href is replaced.
         fileHrefMap.put(srcFile.getUniqueName(), srcFile.getHref());

         StoragePlugin dsStoragePlugin = storageProvider.getPluginForUri(destStorageUri);
         TransferEndpoint desEndpoint = null;

         // Each missing backing becomes a vAPI error that names the destination and is thrown,
         // which aborts the phase. Files from earlier iterations have already been passed to
         // updateVersion.
         try {
            desEndpoint = dsStoragePlugin.getUploadEndpoint(destStorageUri, destLibraryId,
                  destLibraryItemId, srcFile.getUniqueName());
         } catch (ItemBackingNotFoundException ex) {
            String destLibraryName = libraryRepository.findNameById(destLibraryId);
            String destLibraryItemName = libraryItemRepository.findNameById(destLibraryItemId);
            NotAllowedInCurrentState error = VapiErrorBuilder
                  .build(NotAllowedInCurrentState.class,
                        MessageKeys.invalid_library_item_backing_does_not_exist,
                        new Object[] { destLibraryItemName, destLibraryItemId, destLibraryName,
                              destLibraryId });
            logger.error(error.getMessage(), ex);
            throw error;
         } catch (LibraryBackingNotFoundException ex) {
            String destLibraryName = libraryRepository.findNameById(destLibraryId);
            NotAllowedInCurrentState error = VapiErrorBuilder.build(
                  NotAllowedInCurrentState.class, MessageKeys.invalid_library_backing_does_not_exist,
                  new Object[] { destLibraryName, destLibraryId });
            logger.error(error.getMessage(), ex);
            throw error;
         } catch (StorageBackingNotFoundException notFound) {
            logger.error("Cannot copy to destination library {} because the "
                  + "specified datastore backing {} cannot be found.", destLibraryId,
                  destStorageUri, notFound);
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.invalid_storage_backing_does_not_exist,
                  new Object[] { destStorageUri, destLibraryId });
         }
         // Point the href at the destination upload endpoint.
         file.setHref(desEndpoint.getUri());

         StorageModel destStorageModel =
               libraryRepositoryUtil.findStorageByStorageUriAndLibraryId(destStorageUri, destLibraryId);
         assert (destStorageModel != null);
         // Each file is written to the destination version as soon as it is built, one record per
         // call.
         libraryItemRepositoryUtil.updateVersion(versionId, Collections.singletonList(file));
      }

      // The destination's latest data is read after the new file records were added.
      LibraryItemData destItemData = libraryItemRepositoryUtil.getLatestData(destLibraryItemId);
      LibraryItemModel destLibraryItemModel = destItemData.getItemModel();
      LibraryItemVersionModel destVersionModel = destItemData.getVersionModel();

      // The adapter is chosen by the destination item's type, but its data comes from the source
      // version.
      TypeAdapter typeAdapter = typeAdapterManager.lookup(destLibraryItemModel.getType());

      LibraryItemData srcItemData = libraryItemRepositoryUtil.getLatestData(srcLibraryItemId);
      LibraryItemVersionModel srcVersionModel = srcItemData.getVersionModel();

      String typeAdapterData = srcVersionModel.getTypeAdapterData();
      srcContentVersion = srcVersionModel.getContentVersion();
      // Data is carried over only when both an adapter and source data exist. The replace is
      // textual and covers every occurrence: data holding the source id twice ends up holding the
      // destination id in both places.
      if (typeAdapter != null && typeAdapterData != null) {
         // Replace references to the source item with the destination item.
         typeAdapterData = typeAdapterData.replace(srcLibraryItemId.toString(),
                                                   destLibraryItemId.toString());
         destVersionModel.setTypeAdapterData(typeAdapterData);
         List<TypeAdapterModel> typeAdapterModels = createNewTypeModel(destVersionModel.getId(),
                                                                    typeAdapter,
                                                                    typeAdapterData);
         // The rewritten version and its metadata rows are saved before the copy starts, so they
         // already exist when the create change below is queued.
         libraryItemVersionRepository.save(destVersionModel);
         typeAdapterRepository.save(typeAdapterModels);
         /**
          * The actual publish of this type adapter will take place in the phaseCopyFilesComplete
          * method of this activity
          *
          * but we need to capture the notion of the create(NOT modify) in this activity. The reason
          * is that :
          *
          * a) The ispublish needs modify properties elements for publishing.
          * b) Those properties may be present in the copied bytes.
          * We would like to synchronously persists the Type adapter properties into the DB as create
          * properties.
          * c)The copied bytes are copied asynchronously.
          * d)Thus if the copied bytes do not initially exist in the target storage
          * we will end up modifying properties that do not exist.
          *
          */
         typeAdapterType = typeAdapter.getStructureType();
         invSvcPublisher.queueCreateChange(destLibraryItemId, typeAdapter.getStructureType());
         changeDataCapturer.recordCreate(destLibraryItemId, typeAdapter.getStructureType());
      }
      return PHASES.phaseCopy();
   }

   /**
    * Builds one metadata row per field the adapter lists, keyed by field name and tied to the
    * given version, with values read from the data parsed as the adapter's structure type. Returns
    * an empty list when the adapter or the data is null. A field whose value cannot be extracted
    * aborts the build with an Unsupported error, so no partial list is returned.
    */
   private List<TypeAdapterModel> createNewTypeModel(URI versionId, TypeAdapter adapter,
                                  String typeAdapterData) {
      List<TypeAdapterModel> models = new LinkedList<>();
      if (adapter != null && typeAdapterData != null) {
         List<String> metadataFields = adapter.getMetadataFields();
         Structure structure = typeAdapterJsonMapper.fromJson(adapter.getStructureType(),
                                                            typeAdapterData);
         for (String field : metadataFields) {
            TypeAdapterModel model = new TypeAdapterModel();
            model.setId(ClsIdUtils.generateId());
            model.setVersionId(versionId);
            model.setKey(field);
            String value = null;

            try {
               value = LibraryUtils.getFieldValue(structure, field, adapter.getStructureType().getName());
            } catch (Exception e) {
               logger.error("Encountered problem extracting value of {} from {}",
                            field, adapter.getStructureType().getName(), e);
               throw VapiErrorBuilder.build(Unsupported.class,
                                          MessageKeys.unsupported_type_adapter_metadata,
                                          new Object[] {
                                          field, adapter.getStructureType().getName() });
            }
            model.setValue(value);
            models.add(model);
         }
      }
      return models;
   }

   /**
    * Copies files using a storage plugin.
    */
   public Phase phaseCopy() {
      if (isCanceled()) {
         return finish(new CancellationException());
      }

      // Checked only when assertions are enabled; the plugin is looked up from the destination URI
      // and is given both URIs.
      assert srcStorageUri.getScheme().equals(destStorageUri.getScheme());
      StoragePlugin storagePlugin = storageProvider.getPluginForUri(destStorageUri);
      logger.info("Start transfer from library item {} to library item {} by storage plugin.",
            srcLibraryItemId.toString(), destLibraryItemId.toString());
      // The plugin returns its own futures by key. Each is registered under that key, and the key
      // list becomes the argument of the next phase.
      Map<String, Future<?>> futureMap = storagePlugin.copyLibraryItemFiles(srcStorageUri,
            srcLibraryId, fileHrefMap, destStorageUri, destLibraryId, destLibraryItemId);
      Set<String> keys = futureMap.keySet();
      for (String futureKey : keys) {
         registerFuture(futureKey, futureMap.get(futureKey));
      }
      List<String> keyList = new ArrayList<>(keys);
      return PHASES.phaseCopyFilesComplete(keyList);
   }

   public Phase phaseCopyFilesComplete(List<String> futureKeys) {
      if (isCanceled()) {
         logger.debug("Cancel request received by Phase: {}", PHASES.phaseCopyFilesComplete(null));
         return finish(new CancellationException());
      }

      // The destination's latest file records are written back to versionId below, whether or not
      // the copy succeeded.
      List<FileModel> fileList = libraryItemRepositoryUtil.getLatestFiles(destLibraryItemId);
      Map<String, FileModel> fileMap = new HashMap<>();
      for (FileModel file : fileList) {
         fileMap.put(file.getUniqueName(), file);
      }

      boolean transferSuccess = true;
      List<Exception> exceptionList = new ArrayList<>();
      // Every key is checked and all failures are collected rather than stopping at the first, so
      // the log names each failed file.
      for (String fileName : futureKeys) {
         try {
            getFutureResult(fileName);
         } catch (Exception e) {
            logger.error("Failed to copy file {} of library item {}", fileName, destLibraryItemId, e);
            transferSuccess = false;
            exceptionList.add(e);
         }
      }

      // the temporary linkage created in the phaseBegin of this activity to
      // capture the CREATE change of the source type adapter data is upgraded
      // to a MODIFY change here.
      publishTypeAdapterData(destLibraryItemId);

      // Update size data associated with each copied file, even if the copy failed
      // so that the real partial progress in a failed scenario can be reported
      libraryItemRepositoryUtil.updateVersion(versionId, fileList);

      // On failure, one InternalServerError carries the first failure as its cause and every
      // failure as suppressed; for example, three failed keys give one cause and three suppressed
      // exceptions. The content version and JSON persistence are then skipped.
      if (!transferSuccess) {
         InternalServerError error = new InternalServerError();
         for (Exception ex : exceptionList) {
            error.addSuppressed(ex);
         }
         if (exceptionList.size() != 0) {
            error.initCause(exceptionList.get(0));
         }
         return finish(ExceptionUtils.unwrap(error));
      }

      // Read back by version id; a null item model ends the activity with NotFound instead of
      // updating the version.
      LibraryItemData itemData =
            libraryItemRepositoryUtil.getDataByVersionId(versionId);
      LibraryItemModel itemModel = itemData.getItemModel();
      if (itemModel == null) {
         logger.debug("can't find library item {} in the database, ignoring", destLibraryItemId);
         return finish(new NotFound());
      }

      LibraryItemVersionModel versionModel = itemData.getVersionModel();
      // Update contentVersion to the source content version, since
      // we're copying its data.
      versionModel.setContentVersion(srcContentVersion);
      versionModel = libraryItemVersionRepository.save(versionModel);

      // The library comes from the item model's own library id, not destLibraryId. JSON is
      // persisted only when that library is both published and has JSON persistence enabled.
      LibraryEntity library = libraryRepository.findOne(itemModel.getLibraryId());
      if (library.isPublished() && library.isPersistJsonEnabled()) {
         logger.debug("persisting json file for library item {}", destLibraryItemId);
         PersistLibraryItemJsonActivity persistLibItemJsonActivity =
               new PersistLibraryItemJsonActivity(itemModel.getLibraryId(), destLibraryItemId);
         // The next phase reads this child's result through the registered future; without
         // persistence the activity finishes here instead.
         Future<?> future = executor.submit(persistLibItemJsonActivity);
         registerFuture(PERSIST_JSON_FUTURE, future);
         return PHASES.phasePersistJsonCompletion();
      } else {
         return finish();
      }

   }

   /**
    * Finishes normally when the JSON child succeeds. A missing storage backing is thrown as
    * ResourceInaccessible naming the destination storage and library; any other failure finishes
    * the activity with the unwrapped exception.
    */
   public Phase phasePersistJsonCompletion() {
      try {
         getFutureResult(PERSIST_JSON_FUTURE);
         return finish();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Unable to persist library item json file for library item {}.",
               destLibraryItemId, cause);
         if (cause != null && cause instanceof StorageBackingNotFoundException) {
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.invalid_storage_backing_does_not_exist,
                  new Object[] { destStorageUri, destLibraryId });
         } else {
            return finish(ExceptionUtils.unwrap(e));
         }
      }
   }

   /**
    * This is used to "upgrade" an assumed create into a modify.
    * The type adapter data is created synchronously in phaseBegin,
    * but publish doesn't happen until phaseCopyFilesComplete is called.
    * At that point we must publish the assumed create as a modify.
    */
   private void publishTypeAdapterData(URI destLibItemId) {
      // Runs even when the copy failed, because phaseCopyFilesComplete calls it before checking
      // for failures. When phaseBegin queued no create change, nothing is queued here.
      if (typeAdapterType != null) {
         invSvcPublisher.queueModifyChange(destLibItemId, typeAdapterType);
         changeDataCapturer.recordModify(destLibItemId, typeAdapterType);
      }
   }
}

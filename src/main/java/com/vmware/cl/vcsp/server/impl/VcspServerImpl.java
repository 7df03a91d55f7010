/*
 * Serves published library content in VCSP form: it loads library, item, version and file records
 * from the repositories, rejects unknown or unpublished libraries, and converts entities into
 * VcspLibrary, VcspLibraryItem and VcspFile objects with hrefs, srefs and tags. getItems returns a
 * lazy iterable whose iterator pages through joined item/version/file rows and groups adjacent
 * rows of one item into a single item carrying the newest version's files. The single-item path
 * and the listing path both build items through getItem(version, item, files) and then
 * postProcessVcspLibraryItem, which drops srefs for libraries optimized for remote publish.
 * generateDownloadLink maps a file's unique name to its name in the item's latest version and
 * returns the executor's future for a download-link activity.
 */
package com.vmware.cl.vcsp.server.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.metadata.ItemMetadataService;
import com.vmware.cl.metadata.Metadata;
import com.vmware.cl.metadata.MetadataService;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.tagging.Tag;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.vcsp.activities.GenerateDownloadLinkActivity;
import com.vmware.cl.vcsp.exceptions.Errors;
import com.vmware.cl.vcsp.exceptions.VcspBadRequestException;
import com.vmware.cl.vcsp.exceptions.VcspException;
import com.vmware.cl.vcsp.model.VcspFile;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.cl.vcsp.model.VcspLibraryItems;
import com.vmware.cl.vcsp.model.VcspTag;
import com.vmware.cl.vcsp.server.VcspServer;
import com.vmware.cl.vcsp.utils.HrefUtils;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component("vcspServer")
public class VcspServerImpl
      implements VcspServer {
   private static final Logger logger = LoggerFactory.getLogger(VcspServerImpl.class);
   /**
    * Page size for the getItems query, counted in rows rather than items: each row holds one item,
    * version and file, so an item with many files or versions can spread across several pages.
    */
   private static final int GET_ITEMS_BATCH_SIZE = 100;

   /**
    * Prepended to the stored item type, so a type "ovf" is published as "vcsp.ovf".
    */
   private static final String VCSP_TYPE_PREFIX = "vcsp.";
   /**
    * Query appended to stored file hrefs to form srefs, giving for example
    * "file:/data/f.vmdk?serverId=G" when the server GUID is G.
    */
   private static final String STORAGE_URI_SERVER_ID_QUERY_PREFIX = "?serverId=";

   @Autowired
   private LibraryRepository libraryRepo;
   @Autowired
   LibraryItemRepository libraryItemRepo;
   @Autowired
   private LibraryItemRepositoryUtil libraryItemRepoUtil;
   @Autowired
   private TaggingService taggingService;
   @Autowired
   private MetadataService metadataService;
   @Autowired
   private ItemMetadataService itemMetadataService;
   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private IdUtilityService idUtilityService;
   /**
    * Checked for VMTX_SYNC, which makes getItem reject vm-template items and makes the paged
    * getItems query leave them out.
    */
   @Autowired
   FeatureManager featureManager;

   /**
    * A missing library and an unpublished one raise the same INVALID_ID error, so a caller cannot
    * tell the two cases apart.
    */
   @Override
   public VcspLibrary getLibrary(final URI libraryId) {
      final LibraryEntity libraryModel = this.libraryRepo.findOne(libraryId);
      if (libraryModel == null) {
         logger.error("Library {} not found.", libraryId.toString());
         throw new VcspException(Errors.INVALID_ID, libraryId);
      }
      // Throw exception if library is not published.
      if (!libraryModel.isPublished()) {
         logger.error("Library {} is not published.", libraryId.toString());
         throw new VcspException(Errors.INVALID_ID, libraryId);
      }
      final VcspLibrary library = new VcspLibrary();
      library.setContentVersion(String.valueOf(libraryModel.getContentVersion()));
      library.setCreated(libraryModel.getCreationDate().getTime());
      library.setDescription(libraryModel.getDescription());
      library.setId(libraryId.toString());
      library.setItemsHref(HrefUtils.buildItemsHref());
      library.setName(libraryModel.getName());
      library.setSelfHref(HrefUtils.buildLibHref());
      // Library-level metadata is published as GENERAL, READWRITE tags of type String.
      library.setMetadata(getVcspMetadataList(this.metadataService.get(libraryId)));
      // The VCSP protocol version is fixed at "2" for every library returned.
      library.setVcspVersion(String.valueOf(2));
      library.setVersion(String.valueOf(libraryModel.getVersion()));
      return library;
   }

   /**
    * Checks run in a fixed order: library exists, library published, item exists, item belongs to
    * the library, item is not a vm-template under VMTX_SYNC, latest data exists. The first four
    * failures give INVALID_ID, the template case a bad request, and missing data a vAPI NotFound.
    */
   @Override
   public VcspLibraryItem getItem(final URI libraryId, final URI libraryItemId) {
      final LibraryEntity libraryModel = this.libraryRepo.findOne(libraryId);
      if (libraryModel == null) {
         logger.error("Library {} not found.", libraryId);
         throw new VcspException(Errors.INVALID_ID, libraryId);
      }
      // Throw exception if library is not published.
      if (!libraryModel.isPublished()) {
         logger.error("Library {} is not published.", libraryId);
         throw new VcspException(Errors.INVALID_ID, libraryId);
      }
      final LibraryItemModel libraryItemModel = this.libraryItemRepo.findOne(libraryItemId);
      if (libraryItemModel == null) {
         logger.error("Library Item {} not found.", libraryItemId);
         throw new VcspException(Errors.INVALID_ID, libraryItemId);
      }
      // An item that exists but sits in another library is reported as not found, so an item id
      // cannot be read through a different library's id.
      if (!libraryId.equals(libraryItemModel.getLibraryId())) {
         logger.error("Library Item {} not found in library {}.", libraryItemId, libraryId);
         throw new VcspException(Errors.INVALID_ID, libraryItemId);
      }
      // [VMTX] Return error for source item template type.
      if (featureManager.isEnabled(Feature.VMTX_SYNC) && "vm-template".equalsIgnoreCase(libraryItemModel.getType())) {
         throw new VcspBadRequestException(
               MessageKeys.get_vm_template_item_json_unsupported.getDefault(libraryItemModel.getName(),
                     libraryItemModel.getId()));
      }
      final LibraryItemData data = this.libraryItemRepoUtil.getLatestData(libraryItemId, true);
      // Need to throw NotFound() exception.
      if (data == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found, libraryItemId.toString());
      }
      // Built by the same builder the getItems iterator uses, so both paths produce identical JSON
      // for the same item before srefs are stripped.
      final VcspLibraryItem item = getItem(data.getVersionModel(), data.getItemModel(), data.getFileModels());
      return postProcessVcspLibraryItem(libraryModel, item);
   }

   @VisibleForTesting
   public VcspLibraryItem postProcessVcspLibraryItem(LibraryEntity libraryModel, VcspLibraryItem item) {
      // Boolean.TRUE.equals treats a null flag as false, so a library that never set the optimized
      // flag keeps its srefs.
      boolean isLibraryOptimizedForRemotePublish = Boolean.TRUE.equals(libraryModel.getOptimizedRemotePublish());
      boolean generateSrefs = !isLibraryOptimizedForRemotePublish;
      //removing the srefs if the library is optimized
      if (!generateSrefs) {
         item.setFiles(removeSrefs(item.getFiles()));
      }
      return item;
   }

   //Copies the files without their srefs
   @VisibleForTesting
   public List<VcspFile> removeSrefs(List<VcspFile> oldFiles) {
      // Builds new VcspFile objects with null srefs instead of changing the given ones; name,
      // size, hrefs, etag and generation number are carried over unchanged.
      List<VcspFile> files = new ArrayList<>(oldFiles.size());
      for (VcspFile file : oldFiles) {
         files.add(new VcspFile(file.getName(), file.getSize(), file.getHrefs(), null, file.getEtag(),
               file.getGenerationNum()));
      }
      return files;
   }

   /**
    * Validates the library as getLibrary does, then returns a container whose items are read
    * lazily from the repository when iterated, not when this method returns.
    */
   @Override
   public VcspLibraryItems getItems(final URI libraryId) {
      final LibraryEntity libraryModel = this.libraryRepo.findOne(libraryId);
      if (libraryModel == null) {
         logger.error("Library {} not found.", libraryId.toString());
         throw new VcspException(Errors.INVALID_ID, libraryId);
      }
      // Throw exception if library is not published.
      if (!libraryModel.isPublished()) {
         logger.error("Library {} is not published.", libraryId);
         throw new VcspException(Errors.INVALID_ID, libraryId);
      }
      // Get the items of this library.
      final List<LibraryItemModel> libraryItemModels = this.libraryItemRepo.findByLibraryId(libraryId);
      if (libraryItemModels.isEmpty()) {
         // The list from findByLibraryId only decides this debug message; the returned items come
         // from the paged query below.
         logger.debug("Library {} is empty.", libraryId);
      }
      final VcspLibraryItems libraryItems = new VcspLibraryItems();
      // Each iterator() call creates a fresh iterator that starts again at page 0, so iterating
      // the result twice runs the page queries again.
      final Iterable<VcspLibraryItem> itemsIterable = new Iterable<VcspLibraryItem>() {

         @Override
         public Iterator<VcspLibraryItem> iterator() {
            final Iterator<VcspLibraryItem> it = new Iterator<VcspLibraryItem>() {

               // Cached answer for hasNext(); after the first page load it is updated only by
               // next().
               private boolean hasNext = false;
               // Zero-based page number passed to loadPage.
               private int pageIndex = 0;
               // Stays null until the first hasNext() call, which is how hasNext() knows the first
               // page has not been read.
               private Page<Object[]> currentPage = null;
               // Index of the row where the next item begins; next() leaves it on the first row of
               // the following item.
               private int currentRecordIndex = 0;

               // Only the first call queries the repository; an empty first page makes the
               // iterator empty from the start.
               @Override
               public boolean hasNext() {
                  // at first invocation only we need to read and cache the first page
                  if (this.currentPage == null) {
                     assert this.pageIndex == 0;
                     this.currentPage = loadPage(libraryId, this.pageIndex);
                     this.hasNext = (this.currentPage.getNumberOfElements() > 0);
                  }
                  return this.hasNext;
               }

               @Override
               public VcspLibraryItem next() {
                  if (!hasNext()) {
                     // hasNext() also initializes this.currentPage
                     throw new NoSuchElementException();
                  }

                  // Gathers every row of one item starting at currentRecordIndex and keeps only
                  // the files of its newest version. This needs all rows of an item to be
                  // adjacent. Example: rows (A,v1,f1),(A,v2,f2),(A,v2,f3),(B,v1,f4) with v2 newer
                  // give A with files f2 and f3, and leave the index at 3 with hasNext true.
                  final List<FileModel> fileModels = new ArrayList<FileModel>();
                  boolean sameLibraryItemModel = true;
                  LibraryItemVersionModel latestVersionModel = null;

                  List<Object[]> currentPageRecords = this.currentPage.getContent();
                  LibraryItemModel latestItemModel = null;
                  while (sameLibraryItemModel) {
                     for (int i = this.currentRecordIndex; i < currentPageRecords.size(); ++i) {
                        // The index is saved before the row is looked at, so when the row belongs
                        // to another item, the next call resumes on that same row.
                        this.currentRecordIndex = i;

                        final Object[] currentRecord = currentPageRecords.get(i);
                        final LibraryItemModel currentItemModel = (LibraryItemModel) currentRecord[0];
                        final LibraryItemVersionModel currentVersionModel = (LibraryItemVersionModel) currentRecord[1];
                        final FileModel fileModel = (FileModel) currentRecord[2];

                        assert currentItemModel != null;
                        if (latestItemModel == null) {
                           latestItemModel = currentItemModel;
                           latestVersionModel = currentVersionModel;
                           fileModels.add(fileModel);
                        } else if (latestItemModel.getId().equals(currentItemModel.getId())) {
                           assert latestVersionModel != null;
                           // check if currentVersionModel is more recent than latestVersionModel
                           if (!currentVersionModel.getId().equals(latestVersionModel.getId())) {
                              // A newer version discards the files gathered so far; rows of an
                              // older version are skipped.
                              if (isMoreRecent(currentVersionModel, latestVersionModel)) {
                                 // it is more recent
                                 fileModels.clear();
                                 latestVersionModel = currentVersionModel;
                                 latestItemModel = currentItemModel;
                                 fileModels.add(fileModel);
                              }
                              // else we ignore this record
                           } else {
                              // currentVersionModel is same as latestVersionModel
                              if (currentVersionModel.getId().equals(latestVersionModel.getId())) {
                                 fileModels.add(fileModel);
                              }
                           }
                        } else {
                           // currentItemModel belongs to the next item; it is read again by the next call
                           sameLibraryItemModel = false;
                           break;
                        }
                     } // end for

                     // The for loop ran off the end of the page without meeting another item, so
                     // the current item may go on in the next page. With 100-row pages, an item
                     // with 150 rows is completed from page 1.
                     if (sameLibraryItemModel) {
                        // we can assume that outer scopes have reached the end of currentPage
                        assert this.currentRecordIndex == this.currentPage.getNumberOfElements() - 1;

                        if (this.currentPage.hasNext()) {
                           this.pageIndex++;
                           this.currentPage = loadPage(libraryId, this.pageIndex);
                           this.currentRecordIndex = 0;
                           currentPageRecords = this.currentPage.getContent();
                        } else {
                           // No more pages: this item is the last one, and because currentPage is
                           // no longer null, later hasNext() calls return false.
                           this.hasNext = false;
                           break; // no further record can be available
                        }
                     } else { // sameLibraryItemModel == false
                        // Another item's row was found, so at least one more item can be returned.
                        this.hasNext = true;
                        break;
                     }

                  } // end while

                  assert latestItemModel != null;
                  assert latestVersionModel != null;
                  assert latestItemModel.getId().equals(latestVersionModel.getLibraryItemId());

                  // The grouped version and files go through the same builder and sref handling as
                  // the single-item getItem.
                  final VcspLibraryItem item = getItem(latestVersionModel, latestItemModel, fileModels);
                  return postProcessVcspLibraryItem(libraryModel, item);
               }

               @Override
               public void remove() {
                  // The iterator is read-only; removal is not supported.
                  throw new UnsupportedOperationException();
               }

               // Pages are sorted ascending by "id". The VMTX_SYNC flag is read on every page
               // load, so each page follows the flag's value at the time that page is loaded.
               Page<Object[]> loadPage(URI libraryId, int pageOffset) {
                  final Sort sort = new Sort(Sort.Direction.ASC, "id");
                  final PageRequest pageRequest = new PageRequest(pageOffset, GET_ITEMS_BATCH_SIZE, sort);
                  // [VMTX] exclude vm-template type items in source from getItems API call
                  if (featureManager.isEnabled(Feature.VMTX_SYNC)) {
                     return libraryItemRepo.findLibraryItemDataByLibraryIdExcludeType(
                           libraryId, "vm-template", pageRequest);
                  }
                  return libraryItemRepo.findLibraryItemDataByLibraryId(libraryId, pageRequest);
               }

               // Orders versions by contentVersion and then by metadataVersion. Ties return false,
               // so the version seen first is kept. Examples: (3,1) against (2,9) is true, (2,6)
               // against (2,5) is true, (2,5) against (2,5) is false.
               boolean isMoreRecent(LibraryItemVersionModel candidate, LibraryItemVersionModel existing) {
                  if (existing == null) {
                     return true;
                  } else if (candidate.getContentVersion() > existing.getContentVersion()) {
                     return true;
                  } else if (candidate.getContentVersion() == existing.getContentVersion()) {
                     // contentVersion is same
                     if (candidate.getMetadataVersion() > existing.getMetadataVersion()) {
                        return true;
                     } else {
                        return false;
                     }
                  } else {
                     // contentVersion is less than latest
                     return false;
                  }
               }
            };
            return it;
         }

      };
      libraryItems.setItems(itemsIterable);
      return libraryItems;
   }

   /**
    * The latest item data must exist, carry both item and version models, and belong to libraryId;
    * otherwise INVALID_ID is thrown before any activity is created.
    */
   @Override
   public ListenableFuture<URI> generateDownloadLink(final URI libraryId, final URI libraryItemId,
                                                     final String uniqueFileName) {
      final LibraryItemData latestItemData = this.libraryItemRepoUtil.getLatestData(libraryItemId, true);

      // Fail if latest version is not found.
      if ((latestItemData == null) || (latestItemData.getItemModel() == null)
            || (latestItemData.getVersionModel() == null)
            || (!latestItemData.getItemModel().getLibraryId().equals(libraryId))) {
         logger.error("Latest version for library item {} not found.", libraryItemId);
         throw new VcspException(Errors.INVALID_ID, libraryItemId);
      }

      // The caller gives the file's unique name, while the activity is given the file's name as
      // found in the latest version.
      final String fileName = getFileName(latestItemData, uniqueFileName, libraryItemId);

      // The link is produced by the activity through the executor; this method returns the
      // executor's future for that activity.
      final GenerateDownloadLinkActivity activity = new GenerateDownloadLinkActivity(libraryItemId, fileName);
      return this.executor.submit(activity);
   }

   /**
    * Scans the latest version's files in order and takes the first file whose unique name equals
    * the request; a null request matches nothing. No match raises
    * ENABLE_DOWNLOAD_FAILED_FILE_NOT_FOUND carrying the ERROR transfer status text.
    */
   private String getFileName(final LibraryItemData latestItemData, final String uniqueFileName,
                              final URI libraryItemId) {

      String fileName = null;
      final Collection<FileModel> fileModels = latestItemData.getFileModels();

      for (final FileModel fileModel : fileModels) {

         if (fileModel.getUniqueName().equals(uniqueFileName)) {
            fileName = fileModel.getName();
            break;
         }
      }

      // Fail if file not found.
      if (fileName == null) {
         logger.error("file {} was not found in library item {}", uniqueFileName, libraryItemId);
         throw new VcspException(Errors.ENABLE_DOWNLOAD_FAILED_FILE_NOT_FOUND, TransferStatus.ERROR.toString());
      }
      return fileName;
   }

   /**
    * Builds the VcspLibraryItem from the given versionModel, itemModel and fileModels.
    *
    * @param versionModel
    * @param itemModel
    * @param fileModels
    * @return VcspLibraryItem
    */
   final VcspLibraryItem getItem(final LibraryItemVersionModel versionModel, final LibraryItemModel itemModel,
                                 final List<FileModel> fileModels) {
      // Files are converted in the order given, so the VCSP file list follows the order of the
      // repository rows or of the data's file collection.
      final VcspLibraryItem vcspLibraryItem = initVcspLibraryItem(versionModel, itemModel);

      // Files
      final List<VcspFile> vcspFiles = new ArrayList<VcspFile>();
      for (final FileModel f : fileModels) {
         vcspFiles.add(convertToVcspFile(f, itemModel.getId()));
      }
      vcspLibraryItem.setFiles(vcspFiles);

      // Tags and Metadata
      final List<VcspTag> vcspTags = getItemTagsAndMetadata(versionModel, itemModel);
      // Item tags, item metadata and any type adapter data all end up in the item's metadata list.
      vcspLibraryItem.setMetadata(vcspTags);

      return vcspLibraryItem;
   }

   /**
    * The href is a service URL built from the item id and the file's unique name, while the sref
    * is the stored file href tagged with this server's GUID.
    */
   private VcspFile convertToVcspFile(final FileModel f, final URI itemId) {
      final VcspFile vcspFile = new VcspFile();
      // set hrefs, sref and name for the file.
      vcspFile.setHrefs(Lists.newArrayList(HrefUtils.buildFileHref(itemId, f.getUniqueName())));
      vcspFile.setSrefs(Lists.newArrayList(getFileSref(f.getHref())));
      vcspFile.setName(f.getName());
      vcspFile.setSize(f.getSize());
      // The etag is the file's version number written as a decimal string.
      vcspFile.setEtag(String.valueOf(f.getVersion()));
      vcspFile.setGenerationNum(f.getGenerationNum());

      return vcspFile;
   }

   /**
    * Appends the server GUID query only when the href does not already end with it, so an href
    * that already carries this server's query is returned as is.
    */
   private URI getFileSref(final URI fileHref) {
      assert fileHref != null;

      final String serverGuidQuery = new StringBuilder(STORAGE_URI_SERVER_ID_QUERY_PREFIX)
         .append(this.idUtilityService.getServerGuid()).toString();
      if (fileHref.toString().endsWith(serverGuidQuery)) {
         return fileHref;
      }
      return URI.create(new StringBuilder(fileHref.toString()).append(serverGuidQuery).toString());
   }

   /**
    * Name, description and version counters come from the version model, while id, creation date,
    * type and self href come from the item model. "version" holds the metadata version and
    * "contentVersion" the content version, the two counters isMoreRecent compares.
    */
   private VcspLibraryItem initVcspLibraryItem(final LibraryItemVersionModel versionModel,
                                               final LibraryItemModel itemModel) {

      final VcspLibraryItem vcspLibraryItem = new VcspLibraryItem();
      vcspLibraryItem.setContentVersion(String.valueOf(versionModel.getContentVersion()));
      vcspLibraryItem.setCreated(itemModel.getCreationDate().getTime());
      vcspLibraryItem.setDescription(versionModel.getDescription());
      vcspLibraryItem.setId(itemModel.getId().toString());
      vcspLibraryItem.setName(versionModel.getName());
      vcspLibraryItem.setSelfHref(HrefUtils.buildLibraryItemHref(itemModel.getId()));
      vcspLibraryItem.setType(new StringBuilder(VCSP_TYPE_PREFIX).append(itemModel.getType()).toString());
      vcspLibraryItem.setVersion(String.valueOf(versionModel.getMetadataVersion()));
      vcspLibraryItem.setMetadataGenerationNum(versionModel.getMetadataGenerationNum());

      return vcspLibraryItem;
   }

   /**
    * Converts the given metadata entries into GENERAL, READWRITE string tags.
    *
    * @param metadataList
    * @return the tags
    */
   private List<VcspTag> getVcspMetadataList(List<Metadata> metadataList) {
      // Entries keep their input order, and an empty metadata list gives an empty tag list.
      final List<VcspTag> tagList = new ArrayList<>();
      for (Metadata metadata : metadataList) {
         final VcspTag vcspTag = new VcspTag();
         vcspTag.setDomain("GENERAL");
         vcspTag.setKey(metadata.getKey());
         vcspTag.setType("String");
         vcspTag.setValue(metadata.getValue());
         vcspTag.setVisibility("READWRITE");
         tagList.add(vcspTag);
      }
      return tagList;
   }

   /**
    * Collects the item's tags, metadata and type-specific metadata as tag objects.
    *
    * @param versionModel
    * @param itemModel
    * @return the tags
    */
   private List<VcspTag> getItemTagsAndMetadata(final LibraryItemVersionModel versionModel,
                                                final LibraryItemModel itemModel) {
      // Output order is tags first, then item metadata, then the optional type-metadata tag. Tags
      // and metadata get the same domain, type and visibility, so a consumer cannot tell them
      // apart.
      final List<VcspTag> vcspTags = new ArrayList<VcspTag>();

      // Tags
      final List<Tag> tagList = this.taggingService.get(itemModel.getId());
      for (Tag tag : tagList) {
         final VcspTag vcspTag = new VcspTag();
         vcspTag.setDomain("GENERAL");
         vcspTag.setKey(tag.getKey());
         vcspTag.setType("String");
         vcspTag.setValue(tag.getValue());
         vcspTag.setVisibility("READWRITE");
         vcspTags.add(vcspTag);
      }

      // Metadata
      vcspTags.addAll(getVcspMetadataList(this.itemMetadataService.get(itemModel.getId())));

      // Add type-specific metadata.
      final String typeAdapterData = versionModel.getTypeAdapterData();
      // Added only when the version has type adapter data, as a read-only SYSTEM tag under the key
      // "type-metadata".
      if (typeAdapterData != null) {
         final VcspTag vcspTag = new VcspTag();
         vcspTag.setDomain("SYSTEM");
         vcspTag.setKey("type-metadata");
         vcspTag.setType("String");
         vcspTag.setVisibility("READONLY");
         vcspTag.setValue(typeAdapterData);
         vcspTags.add(vcspTag);
      }

      return vcspTags;
   }
}

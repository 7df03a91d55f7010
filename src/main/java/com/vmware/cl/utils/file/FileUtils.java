/*
 * Derives values from library file models and transfer state: the ids of files, the download size
 * to report for a file, and the text content of optional files whose transfer finished.
 * getOptionalFilesContent checks each item's first target, then hands the item's target endpoint
 * states to getOptionalFilesContentForSubFile and merges both into one map keyed by name; the type
 * adapter decides which names count as optional, and only DONE statuses are taken.
 */
package com.vmware.cl.utils.file;

import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class FileUtils {
    public static List<URI> getFileIds(List<FileModel> fileModels) {
        List<URI> fileIds = new ArrayList<URI>();
        // Ids come out in the same order as the models; an empty list gives an empty list.
        for (FileModel fileModel : fileModels) {
            fileIds.add(fileModel.getId());
        }
        return fileIds;
    }

    public static Long getFileDownloadSize(FileModel fileModel, LibraryEntity libraryEntity) {
        Long fileDownloadSize = fileModel.getSize();
        Set<StorageModel> storages = libraryEntity.getStorages();
        // The library must have exactly one storage, and only that one decides the disk case.
        assert storages.size() == 1;
        StorageModel storage = storages.iterator().next();
        // Example: a .vmdk file on a storage of type Datastore, in a library whose optimized
        // remote publish flag is null or false, gets null; with the flag TRUE, or on another
        // storage type, it keeps its model size.
        boolean isDiskOnDatastore = "Datastore".equals(storage.getType()) &&
                                    ExtensionUtils.isDiskFile(fileModel.getName());
        // disks on a datastore report no download size unless remote publish is optimized
        if (isDiskOnDatastore && !Boolean.TRUE.equals(libraryEntity.getOptimizedRemotePublish())) {
            fileDownloadSize = null;
        }
        return fileDownloadSize;
    }

   /**
    * Returns Map of (filename,content) for optional files
    *
    * @return Map of (filename,content) for optional files
    */
   public static Map<String,String> getOptionalFilesContent(TypeAdapter typeAdapter, List<TransferItemState> itemStates) {
      // A null adapter or a null or empty item list yields an immutable empty map.
      if (typeAdapter == null || CollectionUtils.isEmpty(itemStates)) {
         return Collections.emptyMap();
      }

      Map<String, String> entryNameContent = new HashMap<String, String>();
      for (TransferItemState item : itemStates) {
         String entryName = item.getName();

         if (item.getTargets() != null &&
             !item.getTargets().isEmpty()) {
            TransferEndpointState targetState = item.getTargets().get(0);
            // Both the item and its first target must be DONE, and the target content is then
            // expected to be non-empty.
            if (targetState != null &&
                typeAdapter.isFileOptional(entryName) &&
                TransferStatus.DONE.equals(item.getStatus()) &&
                TransferStatus.DONE.equals(targetState.getStatus())) {
               assert !StringUtils.isEmpty(targetState.getContent());
               entryNameContent.put(entryName, targetState.getContent());
            }
         }

         // Sub-file entries are added after the item's own entry, so a repeated name keeps the
         // content added last.
         entryNameContent.putAll(getOptionalFilesContentForSubFile(typeAdapter, item.getTargetEndpointStates()));
      }

      return entryNameContent;
   }

   private static Map<String, String> getOptionalFilesContentForSubFile(TypeAdapter typeAdapter, List<TransferEndpointState> targetStates) {
      if (typeAdapter == null || CollectionUtils.isEmpty(targetStates)) {
         return Collections.emptyMap();
      }
      Map<String, String> entryNameContent = new HashMap<String, String>();
      for (TransferEndpointState state : targetStates) {
         String fileName = state.getName();
         // Only the endpoint's own status is checked here, not the status of the item that owns
         // it.
         if ( typeAdapter.isFileOptional(fileName) && TransferStatus.DONE.equals(state.getStatus())) {
            assert !StringUtils.isEmpty(state.getContent());
            entryNameContent.put(fileName, state.getContent());
         }
      }
      return entryNameContent;
   }
}

/*
 * Operations on library item content that are delegated to type adapters: processing an update
 * session's files, previewing it, and deleting, resolving or updating metadata for type content
 * identified by URI. Every operation except isTypeContentInLibraryStorage returns a future instead
 * of blocking, so callers wait on the result or react to its completion.
 */
package com.vmware.cl.typeadapters;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.update.impl.UpdateSessionInfoImpl;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.updatesession.PreviewInfo;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public interface TypeAdapterService {

   Future<AdapterResult> processFiles(UpdateSessionInfoImpl sessionInfoImpl,
         Set<String> requiredFileNames, List<FileTypes.Info> fileInfos, Map<String, String> type);

   ListenableFuture<Void> deleteTypeContent(URI typeContentId);
   
   boolean isTypeContentInLibraryStorage(URI typeContentId);
   
   ListenableFuture<Boolean> resolveTypeContent(URI typeContentId);

   ListenableFuture<Void> updateTypeMetadata(URI typeContentId, ItemModel itemModel);

   Future<PreviewInfo> getPreviewInfo(UpdateSessionInfoImpl sessionInfoImpl, Map<String, String> previewInfo);
}

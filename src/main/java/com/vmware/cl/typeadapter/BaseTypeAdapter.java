/*
 * Supplies do-nothing defaults for every TypeAdapter operation except the descriptive accessors
 * (description, name, vendor, version and structure type), so a subclass overrides only what its
 * type needs. The asynchronous operations return already-completed futures holding null, true or
 * false. File processing returns the shared AdapterResult.EMPTY_RESULT. Preview handling starts
 * from a PreviewInfo in state UNAVAILABLE and lowers it to NOT_APPLICABLE as soon as any file is
 * no longer waiting for transfer. The static status helpers are public so subclasses can reuse the
 * same checks.
 */
package com.vmware.cl.typeadapter;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.TransferStatus;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.core.ExecutionContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link BaseTypeAdapter} is a base implementation of
 * {@link TypeAdapter}, containing default 'do nothing' method
 * implementations except {@code getDescription()}, {@code getName()}
 * {@code getVendor()}, {@code getVersion()}, {@code getStructureType()}
 * which need to be implemented by a subclass.
 *
 * You may extend this base class to be insulated against future additions
 * to the {@link TypeAdapter} interface, 'default' methods or otherwise.
 */
public abstract class BaseTypeAdapter implements TypeAdapter {

   /**
    * {@inheritDoc}
    */
   @Override
   public Set<String> getRequiredFiles(Set<String> availableFiles) {
      // Reporting no required files lets callers go straight on to processFiles whatever files
      // exist.
      return Collections.emptySet();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public AdapterResult processFiles( URI libraryItemId,
         Map<String, InputStream> fileStreamMap, Map<String, LazyFileWriter> fileOutputMap,
         List<FileTypes.Info> fileInfos, StorageCapabilities storageCapabilities)
         throws IOException {
      // Every call returns the one shared EMPTY_RESULT instance, so any change made through its
      // setters is seen by all other callers.
      return AdapterResult.EMPTY_RESULT;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<Void> deleteTypeContent(URI libraryItemId) throws TypeAdapterException {
      return Futures.immediateFuture(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<Boolean> resolveTypeContent(URI libraryItemId) {
      // Reports that all transient operations are already resolved.
      return Futures.immediateFuture(true);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<String> getMetadataFields() {
      // A new mutable list is built on each call, so a caller may add to it without affecting
      // other callers.
      return new LinkedList<>();
   }

   /**
    * {@inheritDoc}
    * This base implementation always returns {@code true}.
    */
   @Override
   public boolean isTypeContentInLibraryStorage(URI libraryItemId) {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<Void> updateTypeMetadata(URI libraryItemId,
      ItemModel itemSpec) {
      return Futures.immediateFuture(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<Boolean> isSubscribedTypeContentOnDisk(URI subscribedItemId,
      SubscriptionContext subscriptionContext, ExecutionContext executionContext) {
      // Reports the content as not on disk; this default never yields null, which the interface
      // reserves for types that are not subscribed.
      return Futures.immediateFuture(Boolean.FALSE);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<Void> setTypeMetadata(URI publishedItemId, SubscribedItemsTypes.SetSpec setSpec) {
      return Futures.immediateFuture(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<Void> publishTypeContent(URI publishedItemId,
            URI subscribedItemId, SubscribedItemsTypes.SetSpec setSpec, SubscriptionContext subscriptionContext,
            ExecutionContext executionContext) {
      return Futures.immediateFuture(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ListenableFuture<Void> consumeTypeContent(URI subscribedItemId, SubscribedItemsTypes.SetSpec setSpec) {
      return Futures.immediateFuture(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Set<String> getOptionalFiles(Set<String> availableFiles) {
      return Collections.emptySet();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isFileOptional(String fileName) {
      return false;
   }

   /**
    * For example, files with statuses WAITING_FOR_TRANSFER, WAITING_FOR_TRANSFER and READY give
    * NOT_APPLICABLE at the third file. An empty list leaves the state UNAVAILABLE.
    */
   @Override
   public PreviewInfo getPreviewInfo(List<com.vmware.content.library.item.updatesession.FileTypes.Info> availableFiles,
         Map<String, String> optionalFileInfoMap) {
      PreviewInfo previewInfo = createAndInitPreviewInfo();
      // A preview is only possible while every file is still waiting for transfer
      for (com.vmware.content.library.item.updatesession.FileTypes.Info info : availableFiles) {
         if (!isTransferWaiting(info.getStatus())) {
            previewInfo.setState(PreviewInfo.State.NOT_APPLICABLE);
            // A single file that is not waiting already decides the result, so the remaining files
            // need no check.
            break;
         }
      }
      return previewInfo;
   }

   /**
    * Shared starting point for previews, so subclass overrides begin from the same UNAVAILABLE
    * state.
    */
   public static PreviewInfo createAndInitPreviewInfo() {
      PreviewInfo previewInfo = new PreviewInfo();
      previewInfo.setState(PreviewInfo.State.UNAVAILABLE);
      return previewInfo;
   }

   /**
    * Only WAITING_FOR_TRANSFER counts as waiting; any other status, including null, gives false.
    */
   public static boolean isTransferWaiting(TransferStatus status) {
      if (status == TransferStatus.WAITING_FOR_TRANSFER) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Both READY and VALIDATING count as completed, so a file still being validated already passes;
    * WAITING_FOR_TRANSFER or null gives false.
    */
   public static boolean isTransferCompleted(TransferStatus status) {
      if ((status == TransferStatus.READY) ||
          (status == TransferStatus.VALIDATING)) {
         return true;
      } else {
         return false;
      }
   }
}

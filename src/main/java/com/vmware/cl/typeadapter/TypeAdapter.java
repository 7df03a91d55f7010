package com.vmware.cl.typeadapter;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.core.ExecutionContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link TypeAdapter} defines an interface for processing
 * the files of an uploaded library item.
 */
public interface TypeAdapter {
   /**
    * Returns a {@link Set<String>} representing the names of all required files
    * of a library item according to this type's definition. If none exist,
    * an empty {@link Set} is returned.
    *
    * @param existingFiles a {@link Set<String>} representing the names of
    *    all files existing in a library item, guaranteed to be strictly prior
    *    to the execution of this method.
    * @return A set of required file names.
    */
   Set<String> getRequiredFiles(Set<String> existingFiles);

   /**
    * Processes a list of files of a library item for this given
    * type implementing {@link TypeAdapter}. If metadata exists, a
    * {@link Structure} should be set in the result. If this was invoked,
    * presumably {@link #getRequiredFiles(Set)} returned an empty
    * collection, so it is guaranteed that this item has all its required files.
    *
    * @param id {@link URI} of the item to operate on.
    * @param files A set of {@link InputStream} of all ingested files by
    *    unique name, belonging to this library item.
    * @param fileWriters A set of {@link LazyFileWriter} of all ingested files by
    *    unique name, belonging to this library item, which can optionally be used
    *    to more efficiently write files to storage.
    * @param fileInfos a collection of {@link FileTypes.Info}.
    * @param storageCapabilities the {@link StorageCapabilities} of the item's storage.
    * @return An {@link AdapterResult} representing metadata and/or incomplete/invalid files.
    * @throws IOException
    *    Error during adapter file processing.
    */
   AdapterResult processFiles(URI id,
      Map<String, InputStream> files, Map<String, LazyFileWriter> fileWriters,
      List<FileTypes.Info> fileInfos, StorageCapabilities storageCapabilities)
      throws IOException;

   /**
    * Deletes any storage previously allocated by this
    * type. If the type does not hold any allocated storage or the method
    * is not implemented, a successfully completed {@link ListenableFuture<Void>}
    * is expected to be returned.
    * <p>
    * The returned {@link ListenableFuture<Void>} must be in a completed
    * state and contain a {@link ExecutionException} if any type specific error occurred
    * during deletion.
    *
    * @param id {@link URI} of the item to operate on.
    * @return {@link ListenableFuture<Void>} that may contain an {@link ExecutionException}.
    * @throws TypeAdapterException
    *    Variable type adapter error. More error detail could
    *    be accessed from Future, but not guaranteed
    */
   ListenableFuture<Void> deleteTypeContent(URI id) throws TypeAdapterException;

   /**
    * Checks transient items and resolves outstanding transient operations for this item.
    * If all operations have been resolved at the time of or after this method returns, this
    * method should return {@code true}.
    *
    * @param id {@link URI} of the item to operate on.
    * @return {@code true} if all transient operations have been resolved. {@code false}
    * otherwise.
    */
   ListenableFuture<Boolean> resolveTypeContent(URI id);

   /**
    * Returns all possible metadata field names for this type. If none exist,
    * an empty {@link List<String>} should be returned.
    * @return a {@link List<String>} of metadata field names.
    */
   List<String> getMetadataFields();

   /**
    * Returns true if this type should allocate type-specific data
    * within its library item's disk backing, otherwise, it should return
    * false, indicating the type's data is always stored elsewhere.
    *
    * @param id {@link URI} of the item to operate on.
    * @return A {@code boolean} indicating the storage status of
    * this {@link TypeAdapter}'s data.
    */
   boolean isTypeContentInLibraryStorage(URI id);

   /**
    * Any metadata set by {@link #getMetadataFields()}() can be persisted to the
    * appropriate type backing. If this type has no type-specific data, an already
    * completed {@link ListenableFuture<Void>}
    * is expected to be returned.
    * <p>
    * The returned {@link ListenableFuture<Void>} must be in a completed
    * state and contain a {@link ExecutionException} if any type specific error occurred
    * when updating metadata.
    *
    * @param id {@link URI} of the item to operate on.
    * @param data The {@link ItemModel} to get metadata from.
    *
    * @return {@link ListenableFuture<Void>} that may contain an {@link ExecutionException}.
    */
   ListenableFuture<Void> updateTypeMetadata(URI id, ItemModel data);

   /**
    * This method shall check if the location of the content of the specified
    * type is available for subscribed item.
    * 
    * @param subscribedItemId {@link URI} of the subscribed library item to operate on.
    * @param subscriptionContext The subscription context associated with the
    *         subscription the item is subscribed to.
    * @param executionContext The {@link ExecutionContext}.
    * @return {@link ListenableFuture<Boolean>} True if content is available for
    *         subscribed item of the specified type, false if content is not
    *         available or null if the particular type is not subscribed.
    */
   ListenableFuture<Boolean> isSubscribedTypeContentOnDisk(URI subscribedItemId,
         SubscriptionContext subscriptionContext, ExecutionContext executionContext);

   /**
    * Implement this method to handle any metadata set for an item with a particular type
    * at the source library. This may include procedures like updating ImportItemRef
    * with the published metadata reflected in the publisher library.
    *
    * @param id {@link URI} of the item to operate on.
    * @param setSpec The {@link SubscribedItemsTypes.SetSpec} values to get metadata from.
    *
    * @return {@link ListenableFuture<Void>} that may contain an {@link ExecutionException}.
    */
   ListenableFuture<Void> setTypeMetadata(URI id, SubscribedItemsTypes.SetSpec setSpec);

   /**
    * Implement this method to handle any publishing of data for an item with this particular
    * type at the source library. This includes procedures like post-processing and events
    * that must be sent before a set is finalized.
    *
    * @param subscribedItemId {@link URI} of the subscribed library item to operate upon.
    * @param publishedItemId The {@link URI} of the published library item being imported.
    * @param setSpec The {@link SubscribedItemsTypes.SetSpec} of the item whose content should be published.
    * @param subscriptionContext The {@link SubscriptionContext} of the subscription to publish to.
    * @param executionContext The {@link ExecutionContext}.
    *
    * @return {@link ListenableFuture<Void>} that may contain an {@link ExecutionException}.
    */
   ListenableFuture<Void> publishTypeContent(URI subscribedItemId, URI publishedItemId,
            SubscribedItemsTypes.SetSpec setSpec, SubscriptionContext subscriptionContext,
            ExecutionContext executionContext);

   /**
    * Implement this method to handle any consumption operations related to finalizing an
    * import of a publisher's item. This includes operations like post-processing
    * after an item's type content has been consumed, along with possibly consuming any
    * type-specific metadata that has been set along this item.
    *
    * @param id {@link URI} of the item to operate on.
    * @param setSpec The {@link SubscribedItemsTypes.SetSpec} of the item.
    *
    * @return {@link ListenableFuture<Void>} that may contain an {@link ExecutionException}.
    */
   ListenableFuture<Void> consumeTypeContent(URI id, SubscribedItemsTypes.SetSpec setSpec);

   /**
    * Gets the type description.
    *
    * @return {@link String} description of this {@link TypeAdapter}.
    */
   String getDescription();

   /**
    * Gets the type name.
    *
    * @return {@link String} name of this {@link TypeAdapter}.
    */
   String getName();

   /**
    * Gets the vendor of this type.
    *
    * @return {@link String} vendor of this {@link TypeAdapter}.
    */
   String getVendor();

   /**
    * Gets the type version.
    *
    * @return {@link String} version of this {@link TypeAdapter}.
    */
   String getVersion();

   /**
    * Returns the {@link Structure} class type to be used by this type.
    *
    * @return {@link Class<? extends Structure>} the structure type.
    */
   Class<? extends Structure> getStructureType();

   /**
    * Returns a {@link Set} of optional file names as defined by this type's definition.
    *
    * @param existingFileNames files that currently exist for this library item.
    * @return A set of optional file names.
    */
   Set<String> getOptionalFiles(Set<String> existingFileNames);

   /**
    * Returns whether or not the specified file is an optional file for this type.
    *
    * @param fileName name of file to be checked.
    * @return a boolean indicating whether the file is optional.
    */
   boolean isFileOptional(String fileName);


   /**
    * Returns a PreviewInfo for any files that support creating a preview.
    *
    * @param availableFiles The list of files whose PreviewInfo is being requested.
    * @param initialFileList All files that exist prior to an update.
    *
    * @return A PreviewInfo for any files that support creating a preview.
    */
   PreviewInfo getPreviewInfo(List<com.vmware.content.library.item.updatesession.FileTypes.Info> availableFiles,
         Map<String, String> initialFileList);
}

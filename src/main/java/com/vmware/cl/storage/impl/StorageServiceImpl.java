/*
 * Routes storage work for libraries and library items to the StoragePlugin that StorageProvider
 * returns for a library's storage backing URI. Most library-scoped methods read the library's
 * storage URIs through LibraryRepositoryUtil, assert there is exactly one, resolve its plugin with
 * getStoragePluginForUri, and return the plugin's Future. Delete methods return an already
 * completed DoneFuture when the library has no backing left. Item-level calls do the same when
 * TypeAdapterService reports that the item's content is not kept in library storage. Scheduled
 * file deletions go to DeletionManager, and item copies run asynchronously as an activity on the
 * SimpleActivityExecutor.
 */
package com.vmware.cl.storage.impl;

import com.vmware.cl.deletion.DeletionManager;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.cl.storage.StoragePlugin;
import com.vmware.cl.storage.StorageProvider;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.storage.activities.CopyLibraryItemFilesActivity;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.concurrent.DoneFuture;
import com.vmware.cl.utils.concurrent.FutureUtils;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("storageService")
public class StorageServiceImpl implements StorageService {

    private static final Logger logger = LoggerFactory.getLogger(StorageServiceImpl.class);

    @Autowired
    private StorageProvider storageProvider;

    @Autowired
    private LibraryRepositoryUtil libraryRepoUtil;

    @Autowired
    private TypeAdapterService typeAdapterService;

    @Autowired
    private DeletionManager deletionManager;

    @Autowired
    private SimpleActivityExecutor executor;

    @Override
    public Future<Void> createLibraryContent(URI libraryId) {
        // ### TODO Support multiple storage backings
        List<URI> storageUris = getLibraryStorageUris(libraryId);
        // The assert runs only when assertions are enabled. Otherwise an empty list makes get(0)
        // throw IndexOutOfBoundsException, and any URIs after the first are ignored. Unlike the
        // delete methods, this method does not handle an empty list.
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        logger.debug("creating container folders for library {} on storage {}", libraryId, storageUri);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        // Creating the library's container folders is left to the plugin; the returned future
        // completes when the plugin's work does.
        Future<Void> future = storagePlugin.create(storageUri, libraryId);
        return future;
    }

    @Override
    public Future<Void> deleteLibraryContent(URI libraryId) throws StorageBackingNotFoundException {
        // ### TODO Support multiple storage backings.
        List<URI> storageUris = getLibraryStorageUris(libraryId);
        // Checked before the assert so that a library whose backing is already gone counts as
        // deleted. For example, zero storage models give an empty URI list and an immediately done
        // future.
        if (storageUris.size() == 0) {
            // no storage backing left for the library, so nothing to delete
            logger.debug("no storage found for library {}, deletion completed", libraryId);
            return new DoneFuture<>();
        }
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        logger.debug("removing library {} from storage URI {}", libraryId, storageUri);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        Future<Void> future = storagePlugin.delete(storageUri, libraryId);
        return future;
    }

    @Override
    public Future<Void> createLibraryItemContent(URI libraryId, URI libraryItemId) {
        // Items whose type keeps content outside library storage get a completed future and no
        // plugin call. The same gate guards every item-level delete and scheduleFileDeletions.
        if (!typeAdapterService.isTypeContentInLibraryStorage(libraryItemId)) {
            return new DoneFuture<Void>();
        }

        // ### TODO Support multiple storage backings.
        List<URI> storageUris = getLibraryStorageUris(libraryId);
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        logger.debug("creating library item {} on storage URI {}", libraryItemId, storageUri);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        // The three-argument create targets the item within the library's folder on the same
        // backing.
        return storagePlugin.create(storageUri, libraryId, libraryItemId);
    }

    @Override
    public Future<Void> deleteLibraryItemContent(URI libraryId, URI libraryItemId)
            throws StorageBackingNotFoundException {
        if (!typeAdapterService.isTypeContentInLibraryStorage(libraryItemId)) {
            return new DoneFuture<Void>();
        }

        // ### TODO Support multiple storage backings.
        List<URI> storageUris = getLibraryStorageUris(libraryId);
        if (storageUris.size() == 0) {
            // no storage backing left for the library, so nothing to delete
            logger.debug("no storage found for library {}, deletion completed", libraryId);
            return new DoneFuture<>();
        }
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        logger.debug("removing library item {} from storage URI {}", libraryItemId, storageUri);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        return storagePlugin.delete(storageUri, libraryId, libraryItemId);
    }

    @Override
    public Future<Void> deleteLibraryItemContent(URI libraryId, URI libraryItemId, List<String> files) {
        if (!typeAdapterService.isTypeContentInLibraryStorage(libraryItemId)) {
            return new DoneFuture<Void>();
        }

        // ### TODO Support multiple storage backings.
        List<URI> storageUris = getLibraryStorageUris(libraryId);
        if (storageUris.size() == 0) {
            // no storage backing left for the library, so nothing to delete
            logger.debug("no storage found for library {}, deletion completed", libraryId);
            return new DoneFuture<Void>();
        }
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        logger.debug("removing library item {} files {} from storage URI {}", libraryItemId, files, storageUri);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        // The plugin returns one future per file name, and the combined future covers all of them.
        // For files [a, b] it covers two deletions.
        Map<String, Future<?>> futureMap = storagePlugin.deleteFiles(storageUri, libraryId, libraryItemId, files);
        return FutureUtils.getCombinedFuture(futureMap.values());
    }

    @Override
    public void scheduleFileDeletions(URI libraryId, URI libraryItemId, List<String> files) {
        // Nothing is returned here, unlike the other item-level methods, so the caller cannot wait
        // for the scheduled deletions.
        if (typeAdapterService.isTypeContentInLibraryStorage(libraryItemId)) {
            deletionManager.scheduleFileDeletions(libraryId, libraryItemId, files);
        }
    }

    @Override
    public List<URI> getLibraryStorageUris(URI libraryId) {
        // Order follows the repository result, and callers that take get(0) use whichever backing
        // comes first.
        List<StorageModel> storageModelList = libraryRepoUtil.getStorages(libraryId);
        // Sized to the model count, since each model adds exactly one URI.
        List<URI> uriList = new ArrayList<>(storageModelList.size());
        for (StorageModel model : storageModelList) {
            uriList.add(model.getStorageUri());
        }

        return uriList;
    }

    @Override
    public URI getLibraryStorageUri(URI libraryId) {
        // only a single storage backing per library is supported
        List<URI> storageUris = getLibraryStorageUris(libraryId);
        // Shared by callers that need a single backing; with zero or several URIs it behaves as
        // described for the assert in createLibraryContent.
        assert storageUris.size() == 1;
        return storageUris.get(0);
    }

    @Override
    public List<URI> getLibraryItemFileStorageUris(URI libraryId, URI libraryItemId, String file) {
        // multiple storage backings are not supported
        throw VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class,
                MessageKeys.multiple_storage_backings_unsupported);
    }

    @Override
    public TransferEndpoint getDownloadEndpoint(URI libraryId, URI libraryItemId, String file) {

        List<URI> storageUris = getLibraryStorageUris(libraryId);
        // Download and upload endpoints come from the library's first backing; the file name is
        // passed to the plugin unchanged.
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        TransferEndpoint endpoint = storagePlugin.getDownloadEndpoint(storageUri, libraryId, libraryItemId, file);

        return endpoint;
    }

    @Override
    public TransferEndpoint getUploadEndpoint(URI libraryId, URI libraryItemId,
            String file) {

        List<URI> storageUris = getLibraryStorageUris(libraryId);
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);

        TransferEndpoint endpoint = storagePlugin.getUploadEndpoint(storageUri, libraryId, libraryItemId, file);

        return endpoint;
    }

    /**
     * Every method that dispatches to a plugin resolves it through here.
     */
    private StoragePlugin getStoragePluginForUri(URI storageUri) {

        StoragePlugin storagePlugin = null;

        logger.trace("Looking up storage provider for backing {} (scheme is {})", storageUri, storageUri.getScheme());
        storagePlugin = storageProvider.getPluginForUri(storageUri);

        // A missing plugin raises AssertionError, which is an Error and not an Exception, so catch
        // (Exception) blocks in callers will not catch it. The message includes the URI's scheme
        // and the full URI.
        if (storagePlugin == null) {
            throw new AssertionError("Unsupported storage backing "
                    + storageUri.getScheme() + " full URI:" + storageUri);
        }
        return storagePlugin;
    }

    @Override
    public Future<?> copyLibraryItemFiles(URI srcLibraryId, URI srcLibraryItemId, URI destLibraryId, URI destLibItemId) {
        // Both backings are resolved on the calling thread, so a library without a single backing
        // fails here before any activity is submitted.
        URI srcStorageUri = getLibraryStorageUri(srcLibraryId);
        URI destStorageUri = getLibraryStorageUri(destLibraryId);

        CopyLibraryItemFilesActivity copyfilesActivity =
                new CopyLibraryItemFilesActivity(srcStorageUri, srcLibraryId, srcLibraryItemId, destStorageUri,
                        destLibraryId, destLibItemId);
        // The returned future completes when the executor finishes the copy activity.
        return executor.submit(copyfilesActivity);
    }

    @Override
    public Future<Void> writeFile(URI libraryId, URI libraryItemId, byte[] data, String fileName) {

        List<URI> storageUris = getLibraryStorageUris(libraryId);
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);

        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        // Writing is asynchronous; completion and failure are reported through the returned
        // future.
        return storagePlugin.write(storageUri, libraryId, libraryItemId, data, fileName);
    }

    @Override
    public Future<Void> deleteLibraryJsonFiles(URI libraryId) {
        List<URI> storageUris = getLibraryStorageUris(libraryId);
        assert storageUris.size() == 1;
        URI storageUri = storageUris.get(0);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);

        // Keyed by file name; each name is put once, so the map ends up holding three futures.
        Map<String, Future<?>> futureMap = new HashMap<>();

        String libJsonFileName = "lib.json";
        futureMap.put(libJsonFileName, storagePlugin.delete(libraryId, storageUri, libJsonFileName, false));

        String libItemsJsonFileName = "items.json";
        futureMap.put(libItemsJsonFileName, storagePlugin.delete(libraryId, storageUri, libItemsJsonFileName, false));

        String libItemJsonFileName = "item.json";
        // Only item.json passes true as the last argument; lib.json and items.json pass false.
        futureMap.put(libItemJsonFileName, storagePlugin.delete(libraryId, storageUri, libItemJsonFileName, true));

        // The combined future covers all three deletions.
        return FutureUtils.getCombinedFuture(futureMap.values());
    }

    @Override
    public Future<byte[]> readFile(URI libraryId, URI storageUri, String fullFilePath) {
        // These methods take the storage URI from the caller instead of deriving it from a
        // library, so no repository lookup happens.
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        return storagePlugin.read(libraryId, fullFilePath);
    }

    @Override
    public boolean jsonPersistenceSupported(URI storageUri) {
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        // Capability and JSON-persistence queries are answered entirely by the plugin chosen for
        // the given URI.
        return storagePlugin.jsonPersistenceSupported();
    }

    @Override
    public StorageCapabilities getStorageCapabilities(URI storageUri) {
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        return storagePlugin.getStorageCapabilities();
    }

    @Override
    public URI getStorageRoot(URI storageUri) {
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        return storagePlugin.getStorageRoot(storageUri);
    }

    @Override
    public URI getLibraryFolderUri(URI libraryId) {
        // Goes through getLibraryStorageUri, so the single-backing assumption applies here too.
        URI storageUri = getLibraryStorageUri(libraryId);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);

        return storagePlugin.getLibraryFolderUri(storageUri, libraryId);
    }

    @Override
    public URI getItemFolderUri(URI libraryId, URI itemId) {
        URI storageUri = getLibraryStorageUri(libraryId);
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);

        return storagePlugin.getItemFolderUri(storageUri, libraryId, itemId);
    }

    @Override
    public Future<List<String>> listLibraryContent(URI libraryId, URI storageUri) throws LibraryBackingNotFoundException {
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        // Missing library or item backings are reported by the plugin through the declared
        // exceptions.
        return storagePlugin.listLibraryContent(libraryId, storageUri);
    }

    @Override
    public Future<List<String>> listItemContent(URI libraryId, URI itemId, URI storageUri) throws ItemBackingNotFoundException {
        StoragePlugin storagePlugin = getStoragePluginForUri(storageUri);
        return storagePlugin.listItemContent(libraryId, itemId, storageUri);
    }
}

/*
 * Routes library item operations to the TypeAdapter registered for the item's type. processFiles
 * and getPreviewInfo run on the type-adapter thread pool and return futures. processFiles pulls
 * each required file through its own transfer session into an HttpInputStream, adds optional file
 * contents as in-memory streams, builds a write-back LazyFileWriter per file and calls the
 * adapter. It then checks those transfer sessions for failed items and copies new checksums into
 * the session, closing every stream at the end. The delete, resolve, metadata and storage-location
 * calls read the item's type from the item repository and return a fixed default when the item has
 * no type or no adapter.
 */
package com.vmware.cl.typeadapters.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.sessions.update.converters.UpdateSessionFileInfoConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.impl.UpdateSessionFileImpl;
import com.vmware.cl.sessions.update.impl.UpdateSessionInfoImpl;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.transfer.TransferSessionCleaner;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.typeadapter.LazyFileWriter;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.file.ExtensionUtils;
import com.vmware.cl.utils.transfer.HttpInputStream;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.cl.vcsp.httpclient.HttpClientFactory;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.updatesession.FileTypes.Info;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class TypeAdapterServiceImpl implements TypeAdapterService {
    private static final Logger logger = LoggerFactory.getLogger(TypeAdapterServiceImpl.class);

    /**
     * Source of the adapter for every operation here, looked up by item type.
     */
    @Autowired
    private TypeAdapterManager typeAdapterManager;

    @Autowired
    private StorageService storageService;

    /**
     * transferFile creates its transfer sessions on this service and checkFailedTransferItems
     * reads their item states from it.
     */
    @Autowired
    @Qualifier("clTransferService") // Use our TS
    private TransferService transferService;

    /**
     * Handed to each HttpInputStream that transferFile builds.
     */
    @Autowired
    private TransferSessionCleaner transferSessionCleaner;

    @Autowired
    private HttpClientFactory httpClientFactory;

    @Autowired
    private LibraryRepository libRepo;

    @Autowired
    private LibraryItemRepository libraryItemRepository;

    @Autowired
    private FileRepository fileRepo;

    @Autowired
    private LibraryUtilityService libUtilityService;

    /**
     * Runs the processFiles and getPreviewInfo tasks, so adapter work and file transfers happen
     * off the caller's thread.
     */
    @Autowired
    @Qualifier("typeAdapterThreadPoolExecutor")
    private ThreadPoolExecutor typeAdapterThreadPoolExecutor;

    /**
     * The OVA_SUPPORT feature gates the failed-item check, the checksum write-back and the
     * expected checksums set on transfer items.
     */
    @Autowired
    private FeatureManager featureManager;

    /**
     * Turns session files into the file infos handed to the adapter for previews.
     */
    @Autowired
    private UpdateSessionFileInfoConverter updateSessionFileInfoConverter;

    /**
     * All work, including the adapter lookup, happens inside the submitted task, so the returned
     * future fails with whatever the task throws and nothing is read on the calling thread.
     */
    @Override
    public Future<AdapterResult> processFiles(final UpdateSessionInfoImpl session,
            final Set<String> requiredFiles, final List<FileTypes.Info> fileInfos,
            final Map<String, String> optionalFileInfoMap) {
        Callable<AdapterResult> processFilesCallable = new Callable<AdapterResult>() {
            @Override
            public AdapterResult call() throws Exception {
                AdapterResult result = null;

                URI libraryId = session.getLibraryId();
                URI libraryItemId = session.getLibraryItemId();
                String itemType = session.getItemType();

                // based on the item type in the session, we look up the
                // appropriate type adapter
                TypeAdapter adapter = typeAdapterManager.lookup(itemType);

                // The capabilities come from the library's storage backing and are passed to the
                // adapter so it knows what that storage supports.
                StorageCapabilities storageCaps = getLibraryItemStorageCapabilities(libraryId);

                // we need to retrieve the contents of the files (even if we do
                // not
                // write the contents back to storage) in order to pass it into
                // the typeAdapter
                Map<String, InputStream> fileStreamMap = null;
                // fileStreamMap stays null until every transfer has started and the map is built,
                // and only streams in that map are closed in the finally block below.
                try {
                    // transfer file contents into input streams
                    Map<String, HttpInputStream> fileHttpStreamMap = getSourceMap(session, requiredFiles);
                    // Session ids are collected before the adapter reads the streams so they can
                    // be checked for failed items once it is done.
                    List<URI> transferSessions = getTransferSessions(fileHttpStreamMap);
                    // Optional file contents become streams next to the transferred ones; an
                    // optional name equal to a required one replaces the transferred stream under
                    // that name.
                    fileStreamMap = toInputStreamMap(fileHttpStreamMap, optionalFileInfoMap);
                    // One writer per required file lets the adapter rewrite that file in storage
                    // under its stored unique name.
                    Map<String, LazyFileWriter> fileOutputMap = getSourceOutputWriterMap(session,
                            requiredFiles);

                    result = adapter.processFiles(libraryItemId, fileStreamMap, fileOutputMap,
                            fileInfos, storageCaps);

                    // Runs only after the adapter has consumed the streams, so a failed transfer
                    // item fails the whole task even when the adapter returned a result.
                    checkFailedTransferItems(transferSessions);
                    // With OVA support on, this reads the adapter's result, so the adapter must
                    // not return null then.
                    updateSessionFileChecksum(session, result);

                } catch (Exception e) {
                    // Logs the streamed file names, or the requested names if the failure came
                    // before the stream map existed, then rethrows so the future fails.
                    logger.error("There was an error processing files {}.",
                            fileStreamMap != null ? fileStreamMap.keySet() : requiredFiles, e);
                    throw e;
                } finally {
                    // Runs whether the adapter succeeded or threw; closeQuietly ignores errors
                    // from each close.
                    if (fileStreamMap != null) {
                        for (InputStream inputStream : fileStreamMap.values()) {
                            IOUtils.closeQuietly(inputStream);
                        }
                    }
                }

                return result;
            }
        };
        // The future completes with the adapter's result or with the exception rethrown above.
        return typeAdapterThreadPoolExecutor.submit(processFilesCallable);
    }

    /**
     * Read the item states of the given transfer sessions and if any of them failed, throw an exception with an
     * error message which is a summary of these items.
     *
     * @param transferSessions
     */
    @VisibleForTesting
    protected void checkFailedTransferItems(List<URI> transferSessions) {
        // With OVA support off, transfer failures are not checked here and the list is not even
        // null-checked.
        if (!featureManager.isEnabled(Feature.OVA_SUPPORT)) {
            return;
        }
        Objects.requireNonNull(transferSessions);
        // Failed states from all sessions are pooled so one error reports every failed item, not
        // just those of the first session.
        List<TransferItemState> allFailedItems = new ArrayList<>();

        for (URI transferSession : transferSessions) {
            List<TransferItemState> itemStates =
                    transferService.getItemStates(transferSession.toString());
            List<TransferItemState> failedItems = TransferUtils.getFailedItems(itemStates);
            allFailedItems.addAll(failedItems);
        }

        // The error carries the set of failed item names, so repeated names collapse, plus a
        // message built from all failed states; if sessions for a.ovf and b.vmdk ran and only
        // b.vmdk failed, the set is {b.vmdk}.
        if (!allFailedItems.isEmpty()) {
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class, MessageKeys.error_transferring_files,
                allFailedItems.stream().map(state -> state.getName()).collect(Collectors.toSet()),
                TransferUtils.buildErrorMessage(allFailedItems));
        }
    }

    /**
     * If one of the files is updated, its checksum must be changed in the session file to reflect the actual
     * checksum. This method will update the checksum of the UpdateSessionFile in the session to have the actual
     * calculated checksum. If the expected checksum was set as well, it's value is replaced with the computed checksum.
     *
     * @param session the update session
     * @param result indicates the files that have new checksums
     */
    @VisibleForTesting
    protected void updateSessionFileChecksum(UpdateSessionInfoImpl session, AdapterResult result) {
        // With OVA support off, the session's checksums are left unchanged.
        if (!featureManager.isEnabled(Feature.OVA_SUPPORT)) {
            return;
        }

        Map<String, FileTypes.Info> updatedFileInfos = result.getUpdatedFiles();
        // A null map is taken to mean no file was rewritten.
        if (updatedFileInfos == null) {
            return;
        }
        Map<String, UpdateSessionFileImpl> sessionFileMap = session.getExtendedFileImplMap();

        for (String fileName : updatedFileInfos.keySet()) {
            FileTypes.Info fileInfo = updatedFileInfos.get(fileName);
            FileTypes.ChecksumInfo newChecksumInfo = fileInfo.getChecksumInfo();
            // A file without checksum info gives an empty string, so both checksums below are set
            // to "" for it.
            String newChecksum = (newChecksumInfo != null) ? newChecksumInfo.getChecksum() : "";

            UpdateSessionFileImpl sessionFile = sessionFileMap.get(fileName);
            // Every updated file must already be a session file; otherwise this throws a
            // NullPointerException with this message, which fails the processFiles task.
            Objects.requireNonNull(sessionFile, new StringBuilder().append("Updated File: ")
                    .append(fileName).append(" not in session. Checksum will not be updated.")
                    .toString());

            // The session's own FileChecksum object is changed in place, so the session sees the
            // new value with no further call.
            FileChecksum actualChecksum = sessionFile.getActualFileChecksum();
            if (actualChecksum != null) {
                actualChecksum.setChecksum(newChecksum);
            }

            FileChecksum expectedChecksum = sessionFile.getExpectedFileChecksum();
            // An expected checksum requires an actual one; when present both end equal, so an
            // expected and actual value of abc both become the new value def.
            if (expectedChecksum != null) {
                Objects.requireNonNull(actualChecksum,
                        "Actual checksum should be calculated if expected checksum was set.");
                expectedChecksum.setChecksum(newChecksum);
            }

            logger.debug("Updated actual and expected checksum of session file: {}",
                    sessionFile.getName());
        }
    }

    @Override
    public ListenableFuture<Void> deleteTypeContent(URI libraryItemId) {
        logger.debug("Deleting type specific content of library item {}", libraryItemId);
        // Throws NotFound for an unknown item; an item with no type or no registered adapter has
        // nothing to delete, so an already completed future is returned.
        TypeAdapter adapter = getItemTypeAdapter(libraryItemId);
        if (adapter == null) {
            return Futures.immediateFuture(null);
        }
        return adapter.deleteTypeContent(libraryItemId);
    }

    /**
     * Starts one transfer per required file and keys each stream by its file name; an empty set
     * gives an empty map.
     */
    private Map<String, HttpInputStream> getSourceMap(UpdateSessionInfo session,
            Set<String> requiredFiles) throws IOException, InterruptedException {
        Map<String, HttpInputStream> sourceMap = new HashMap<String, HttpInputStream>();

        for (String fileName : requiredFiles) {
            logger.debug("need to retrieve file {} for type adapter consumption", fileName);
            // Each call opens its own transfer session, so three required files mean three
            // sessions and three HTTP streams.
            HttpInputStream transferInputStream = transferFile(session, fileName);
            sourceMap.put(fileName, transferInputStream);
        }

        return sourceMap;
    }

    /**
     * Collects the transfer session id behind each stream, one per file, in the map's iteration
     * order.
     */
    private List<URI> getTransferSessions(Map<String, HttpInputStream> fileHttpStreamMap) {
        List<URI> transferSessions = new ArrayList<>(fileHttpStreamMap.size());
        for (HttpInputStream stream : fileHttpStreamMap.values()) {
            transferSessions.add(stream.getTransferSessionId());
        }
        return transferSessions;
    }

    /**
     * Merges the transferred streams with optional files whose contents are given as strings.
     */
    private Map<String, InputStream> toInputStreamMap(Map<String, HttpInputStream> fileHttpSreamMap,
            Map<String, String> optionalFileInfoMap) throws IOException {
        // The immutable empty map is returned only when there are neither transfers nor optional
        // files; in every other case a HashMap takes its place before anything is put.
        Map<String, InputStream> fileStreamMap = Collections.emptyMap();

        // Add only the required files to fileStreamMap.
        if (!fileHttpSreamMap.isEmpty()) {
            fileStreamMap = new HashMap<>();
            // The entries are copied into a new map, so the caller's map is left as it is.
            fileStreamMap.putAll(fileHttpSreamMap);
        }

        if (MapUtils.isEmpty(optionalFileInfoMap)) {
            return fileStreamMap;
        }

        if (fileStreamMap.isEmpty()) {
            fileStreamMap = new HashMap<String, InputStream>(optionalFileInfoMap.size());
        }

        // Each optional value is encoded as UTF-8 into an in-memory stream under its file name.
        for (String fileName : optionalFileInfoMap.keySet()) {
            InputStream inStream =
                    IOUtils.toInputStream(optionalFileInfoMap.get(fileName), StandardCharsets.UTF_8.name());
            fileStreamMap.put(fileName, inStream);
        }

        return fileStreamMap;
    }

    @Override
    public boolean isTypeContentInLibraryStorage(URI libraryItemId) {
        // Throws NotFound for an unknown item before any adapter is consulted.
        TypeAdapter adapter = getItemTypeAdapter(libraryItemId);
        if (adapter == null) {
            return true; // For items without type, we suppose they are in
                         // storage.
        }
        return adapter.isTypeContentInLibraryStorage(libraryItemId);
    }

    @Override
    public ListenableFuture<Boolean> resolveTypeContent(URI libraryItemId) {
        // With no adapter there is nothing to resolve, so the result is an already completed
        // future of true.
        TypeAdapter adapter = getItemTypeAdapter(libraryItemId);
        if (adapter == null) {
            return Futures.immediateFuture(true);
        }
        return adapter.resolveTypeContent(libraryItemId);
    }

    @Override
    public ListenableFuture<Void> updateTypeMetadata(URI libraryItemId, ItemModel itemSpec) {
        // For an item with no adapter the metadata update does nothing and completes at once.
        TypeAdapter adapter = getItemTypeAdapter(libraryItemId);
        if (adapter == null) {
            return Futures.immediateFuture(null);
        }
        return adapter.updateTypeMetadata(libraryItemId, itemSpec);
    }

    /**
     * Reads the item record for its type: a missing record throws NotFound, a null or empty type
     * returns null without asking the manager, and an unregistered type gives null from the
     * lookup.
     */
    private TypeAdapter getItemTypeAdapter(URI libraryItemId) {
        LibraryItemModel libraryItemModel = libraryItemRepository.findOne(libraryItemId);
        if (libraryItemModel == null) {
            throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found,
                    libraryItemId.toString());
        }
        String itemType = libraryItemModel.getType();
        if (StringUtils.isEmpty(itemType)) {
            return null;
        }
        return typeAdapterManager.lookup(libraryItemModel.getType());
    }

    @Override
    public Future<PreviewInfo> getPreviewInfo(final UpdateSessionInfoImpl session,
            final Map<String, String> optionalFileInfoMap) {
        // Unlike the other item operations here, the type comes from the session rather than the
        // stored item, and a missing type or adapter yields a completed future of null instead of
        // an error.
        final URI libraryItemId = session.getLibraryItemId();
        final String itemType = session.getItemType();
        if (StringUtils.isEmpty(itemType)) {
            return Futures.immediateFuture(null);
        }

        final TypeAdapter adapter = typeAdapterManager.lookup(itemType);
        if (adapter == null) {
            return Futures.immediateFuture(null);
        }

        // A missing optional file map is only logged; the adapter is still called with it as
        // given.
        if (MapUtils.isEmpty(optionalFileInfoMap)) {
            logger.debug("No optional file is available for library item {}", libraryItemId);
        }

        // The file list is built on the calling thread, so the session is read before the task is
        // queued.
        final List<Info> availableFiles = getSessionFileInfos(session);
        Callable<PreviewInfo> task = new Callable<PreviewInfo>() {
            @Override
            public PreviewInfo call() throws Exception {
                try {
                    return adapter.getPreviewInfo(availableFiles, optionalFileInfoMap);
                } catch (Exception ex) {
                    logger.debug("Unable to get preview information for library item {}",
                            libraryItemId);
                    // Logs the exception's cause rather than the exception itself, then rethrows
                    // so the returned future fails.
                    logger.error("populatePreviewInfo throw exception", ex.getCause());
                    throw ex;
                }
            }
        };

        return typeAdapterThreadPoolExecutor.submit(task);
    }

    /**
     * Converts each session file, plus the first OVA update file if there is one, into file infos
     * for the preview.
     */
    private List<Info> getSessionFileInfos(UpdateSessionInfoImpl session) {
        List<Info> availableFiles = new ArrayList<>();
        Map<String, UpdateSessionFile> fileMap = session.getExtendedFileMap();
        // An OVA entry whose name is already in the map replaces that entry.
        addOvaFileToMap(session, fileMap);

        for (UpdateSessionFile file : fileMap.values()) {
            availableFiles.add(updateSessionFileInfoConverter.convert(file));
        }

        return availableFiles;
    }

    /**
     * Adds the first ova file of the session's update files, if any, to the given file map.
     *
     * @param session
     * @param fileMap
     */
    private void addOvaFileToMap(UpdateSessionInfoImpl session,
            Map<String, UpdateSessionFile> fileMap) {
        // search for ova file in session.
        Set<String> updateFiles = session.getUpdateFileSet();
        // findFirst over a set's stream picks one name; with several OVA files, which one is taken
        // depends on the set's iteration order.
        Optional<String> ovaFileName =
                updateFiles.stream().filter(fileName -> ExtensionUtils.isOvaFile(fileName)).findFirst();
        if (ovaFileName.isPresent()) {
            // Passes false as the second argument, where getSourceOutputWriterMap and transferFile
            // pass true.
            UpdateSessionFile ovaFile = session.getUpdateFile(ovaFileName.get(), false);
            fileMap.put(ovaFileName.get(), ovaFile);
        }
    }

    /**
     * provides a map of filenames with their associated target storage locations
     */
    private Map<String, LazyFileWriter> getSourceOutputWriterMap(UpdateSessionInfo session,
            Set<String> requestedFiles) {
        // Keys each writer by the name the adapter knows the file by, while the writer targets the
        // stored unique name.
        Map<String, LazyFileWriter> changeOuputMap = new HashMap<>();
        URI versionId = session.getLibraryItemVersionId();
        URI libraryItemId = session.getLibraryItemId();
        URI libraryId = session.getLibraryId();

        for (String fileName : requestedFiles) {
            String uniqueName = null;
            // take the stored file name from the session file, or else from the item version
            UpdateSessionFile sessionFile = session.getUpdateFile(fileName, true);
            // The session file's unique name is used when there is one; otherwise the name
            // recorded for the file in the item's version, where the file must then exist.
            if (sessionFile != null) {
                uniqueName = sessionFile.getUniqueName();
            } else {
                FileModel fileModel = fileRepo.findByVersionIdAndName(versionId, fileName);
                // With assertions disabled, a file missing from the version ends in a
                // NullPointerException on the next line.
                assert fileModel != null;
                uniqueName = fileModel.getUniqueName();
            }

            // A writer only stores its arguments until write is called, so creating one per file
            // costs no storage traffic.
            LazyFileWriter fileWriter =
                    new LazyFileWriterImpl(storageService, libraryId, libraryItemId, uniqueName);
            changeOuputMap.put(fileName, fileWriter);
        }
        return changeOuputMap;
    }

    /**
     * Creates a one-item transfer session that moves the file from its source endpoint to the
     * HTTP-served targets, then opens a stream on the item's transfer URI.
     */
    private HttpInputStream transferFile(UpdateSessionInfo session, String fileName)
            throws InterruptedException, IOException {
        TransferItem item = new TransferItem();
        URI libraryItemId = session.getLibraryItemId();
        URI libraryId = session.getLibraryId();
        URI versionId = session.getLibraryItemVersionId();

        TransferEndpoint endpoint = null;

        // take the source endpoint from the session file, or else from the item version
        UpdateSessionFile sessionFile = session.getUpdateFile(fileName, true);
        // A session file supplies its target endpoint directly; any other file is found in the
        // item's version.
        if (sessionFile != null) {
            endpoint = sessionFile.getTargetEndpoint();
        } else {
            FileModel fileModel = fileRepo.findByVersionIdAndName(versionId, fileName);
            LibraryEntity libModel = libRepo.findOne(session.getLibraryId());
            assert libModel != null;
            // A zero-copy subscribed library reads the file from its recorded href; any other
            // library gets a download endpoint from the storage service for the stored unique
            // name.
            if (libUtilityService.isZeroCopySubscribed(libModel)) {
                endpoint = new TransferEndpoint();
                endpoint.setUri(fileModel.getHref());
            } else {
                endpoint =
                        storageService.getDownloadEndpoint(libraryId, libraryItemId, fileModel.getUniqueName());
            }
        }

        item.setSource(endpoint);
        item.setTargets(TransferUtils.getHttpServedEndpointList());
        // item type is derived from the file name
        item.setType(TransferUtils.getTransferItemType(fileName));
        item.setName(fileName);

        // If enabled, set up item checksum based on what user provided.
        FileChecksum expectedChecksum = null;
        if (sessionFile != null) {
            expectedChecksum = sessionFile.getExpectedFileChecksum();
        }
        // Expected checksum and algorithm are set only with OVA support on, and only files present
        // in the session can carry one.
        if (featureManager.isEnabled(Feature.OVA_SUPPORT) && expectedChecksum != null) {
            item.setChecksumAlgorithm(expectedChecksum.getChecksumAlgorithm().algorithmName());
            item.setExpectedChecksum(expectedChecksum.getChecksum());
        }

        // A new activity handle serves as the request id of each transfer session.
        String requestId = ClsIdUtils.generateActivityHandle().toString();
        String transferSessionId = transferService.createSession(
                requestId, Collections.singletonList(item),
                VapiUtils.getInvocationConfigForOpId());

        // The item state is fetched by file name, matching the name set on the item above.
        TransferItemState itemState = transferService.getItemState(transferSessionId, fileName);
        logger.debug("Created transfer session {} to transfer {} for update session {}.",
                transferSessionId, fileName, session.getId());

        // The stream keeps the transfer session id so processFiles can later check that session's
        // items, and receives the session cleaner.
        return new HttpInputStream(
                httpClientFactory.getHttpClientWithClsDefaults(), transferSessionCleaner,
                itemState.getTransferUri(), URI.create(transferSessionId));
    }

    /**
     * provide the capabilities of the file store/storage system that hosts the library items of a given library
     *
     * @param libraryId
     * @return the storage capabilities
     */
    private StorageCapabilities getLibraryItemStorageCapabilities(URI libraryId) {
        // Looking up the storage URI throws NotFound for an unknown library before the storage
        // service is asked.
        URI storageUri = getStorageUri(libraryId);
        return storageService.getStorageCapabilities(storageUri);
    }

    private URI getStorageUri(URI libraryId) {
        // resolve the backing storage of the library
        LibraryEntity libModel = libRepo.findOne(libraryId);
        // An unknown library is logged and reported as NotFound.
        if (libModel == null) {
            logger.error("unable to find record for library {}", libraryId);
            throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found,
                    libraryId.toString());
        }
        Set<StorageModel> storages = libModel.getStorages();

        // exactly one storage is expected
        assert storages != null && storages.size() == 1;
        // Takes the first element of the storage set; an empty set makes next throw
        // NoSuchElementException.
        final URI storageUri = storages.iterator().next().getStorageUri();
        return storageUri;
    }
}

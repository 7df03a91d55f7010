/*
 * Stores content library files on a datastore that is reached through a VC server, and is
 * registered under two storage URI schemes. Each library gets a folder named "contentlib-" plus
 * the library UUID, and each item gets a subfolder named by its own UUID. Most operations first
 * turn the storage URI into a datastore moref and a server guid. They then run their vSphere calls
 * inside vcCallProxy.invokeVcCall, opening a fresh VcVimHandle for each call, and usually hand the
 * work to an executor so the caller gets a Future. Directory creation, search, delete and copy are
 * vSphere tasks that are waited on through the handle, while JSON file reads and writes go through
 * a transfer-service session that is created, fed or drained over HTTP, and then released.
 */
package com.vmware.cl.plugins.ds;

import com.google.common.base.Throwables;
import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingInaccessibleException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.cl.plugins.vc.impl.VcConnectionManager;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.cl.storage.StoragePlugin;
import com.vmware.cl.storage.StorageProvider;
import com.vmware.cl.storage.exceptions.FileOperationException;
import com.vmware.cl.transfer.TransferFuture;
import com.vmware.cl.transfer.TransferMonitor;
import com.vmware.cl.transfer.TransferSessionCleaner;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.transfer.HttpInputStream;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.cl.vcsp.httpclient.HttpClientFactory;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.impl.vim.host.DatastoreBrowser_Impl.FileInfoImpl;
import com.vmware.vim.binding.impl.vim.host.DatastoreBrowser_Impl.SearchSpecImpl;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.Capability;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.fault.CannotCreateFile;
import com.vmware.vim.binding.vim.fault.CannotDeleteFile;
import com.vmware.vim.binding.vim.fault.DatastoreNotWritableOnHost;
import com.vmware.vim.binding.vim.fault.FileAlreadyExists;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InaccessibleDatastore;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidDatastorePath;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallProxy;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcCallable;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcenterServersInfo;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcentersInaccessibleException;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring bean named "datastoreStoragePlugin". Its only instance state is injected collaborators
 * plus static constants, so the tasks it submits to its executors share no mutable fields of this
 * class.
 */
@Service("datastoreStoragePlugin")
public class DatastoreStoragePlugin implements StoragePlugin {
   /**
    * Request method for getting a transfer endpoint from Datastore StoragePlugin.
    */
   private enum RequestMethod {
      /**
       * GET is passed by the public getDownloadEndpoint and PUT by getUploadEndpoint. Both reach
       * getTransferEndpoint, which builds the endpoint URI the same way for either value.
       */
      PUT, GET
   };

   private static final Logger logger = LoggerFactory.getLogger(DatastoreStoragePlugin.class);

   /**
    * register() registers this one bean under both scheme names, so storage URIs written with
    * either scheme are routed to the same plugin.
    */
   private static final String DEPRECATED_SCHEME = "Datastore";
   private static final String SUPPORTED_SCHEME = "ds";

   /**
    * Used both to join folder and file names into paths and to split or trim paths, for example in
    * doesFolderPathRepresentLibraryItem.
    */
   private static final String SEPARATOR = "/";
   /**
    * A file name ending in this extension is handled as a virtual disk: deleteFileOnDatastoreCall
    * deletes it with the VirtualDisk file type, and copyFileInVC copies it through
    * VirtualDiskManager rather than FileManager.
    */
   private static final String VMDK_EXTENSION = ".vmdk";

   /**
    * Every library folder name starts with this prefix. doesFolderPathRepresentLibraryItem depends
    * on it to tell library folders from item folders, and getFilePathFromFileHref searches for "/"
    * plus this prefix to cut a datastore href down to a library-relative path.
    */
   private static final String CONTENT_ROOT_FOLDER_PREFIX = "contentlib-";
   /**
    * Match pattern that lists every entry of a single folder; listItemContent and
    * listLibraryContent pass it to searchFolderOnDatastore.
    */
   private static final String SEARCH_PATTERN_ALL_FILES = "*";

   /**
    * upload() reads this key and the interval key below on every call. With the defaults, a server
    * that keeps answering 503 is retried up to 10000 times, 3000 ms apart: 10000 × 3000 ms =
    * 30,000,000 ms, about 8.3 hours of sleeping before the upload gives up.
    */
   private static final String MAX_REUPLOAD_ATTEMPTS =
         "cls.library.storage.maxUploadRetryAttempts";
   private static final int DEFAULT_MAX_REUPLOAD_ATTEMPTS = 10000;
   private static final String MAX_REUPLOAD_INTERVAL =
         "cls.library.storage.maxUploadRetryIntervalMS";
   private static final int DEFAULT_MAX_REUPLOAD_INTERVAL = 3000;

   // max time to wait for content deletion to finish
   private static final int DEFAULT_MAX_CONTENT_DELETE_WAIT_TIMEOUT_S = 15 * 60; // 15 mins
   /**
    * Read once per deleteEntityContentFromDatastore call, before the task is submitted. With the
    * default, the folder delete task is waited on for 15 × 60 = 900 seconds before a
    * TimeoutException is raised.
    */
   private static final String MAX_CONTENT_DELETE_WAIT_TIMEOUT_CONFIG =
         "cls.library.storage.maxContentDeleteWaitTimeoutS";

   // timeout for datastore folder search
   private static final int DEFAULT_SEARCH_TIMEOUT_S = 30; // 30 seconds

   /**
    * Returned as the same static instance from every getStorageCapabilities call. It is filled
    * once in the static block and never changed afterwards.
    */
   private static final StorageCapabilities CAPABILITIES = new StorageCapabilities();

   static {
      // Declares that disks are not preserved on this kind of storage backing.
      CAPABILITIES.setDiskPreserved(false);
   }

   @Autowired
   private StorageProvider storageProvider;

   @Autowired
   private VcConnectionManager vcConnectionManager;

   /**
    * Used only by copyFileInVC, which borrows a handle from this factory. Every other VC call in
    * this class opens its handle through vcConnectionManager.createVcVimHandle instead.
    */
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   @Qualifier("clTransferService")
   private TransferService transferService;

   @Autowired
   private TransferMonitor transferMonitor;

   @Autowired
   private TransferSessionCleaner transferSessionCleaner;

   @Autowired
   private HttpClientFactory httpClientFactory;

   /**
    * Runs the tasks of create, delete, deleteFiles, write, read and the file-level delete.
    */
   @Autowired
   @Qualifier("storagePluginThreadPoolExecutor")
   private ExecutorService executorService;

   /**
    * Runs only the listItemContent and listLibraryContent tasks, which keeps those searches off
    * the pool used for create, delete and transfer work.
    */
   @Autowired
   @Qualifier("restoreThreadPoolExecutor")
   private ExecutorService restoreExecutorService;

   @Autowired
   @Qualifier("configurationService")
   private ConfigurationService configurationService;

   /**
    * Consulted for two things: whether a server guid taken from a storage URI is known
    * (getVcServerGuid), and whether every datastore is reachable from every server
    * (getTransferEndpoint's serverId choice).
    */
   @Autowired
   private VcenterServersInfo vcenterServersInfo;

   /**
    * Each VC call site wraps its work in invokeVcCall with the guid taken from the storage URI.
    * The callable receives a server guid and opens its handle with that guid, and
    * VcentersInaccessibleException from the proxy is translated into a storage-backing error by
    * the caller.
    */
   @Autowired
   private VcCallProxy vcCallProxy;

   /**
    * Runs after Spring has injected the fields, so storageProvider is available when the two
    * scheme registrations are made.
    */
   @PostConstruct
   public void register() {
      storageProvider.register(this, DEPRECATED_SCHEME);
      storageProvider.register(this, SUPPORTED_SCHEME);
   }

   /**
    * Only the server-guid lookup happens on the caller's thread. The datastore-type check and the
    * directory creation both run inside the task, so a missing or PMem datastore is reported
    * through Future.get as an ExecutionException, not thrown by create itself.
    */
   @Override
   public Future<Void> create(final URI storageUri, final URI libraryId) {
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            validateDatastoreType(storageUri, libraryId);
            String libraryFolderPath = generateLibraryFolderPath(libraryId);
            logger.trace("Start creating Library directory {}....", libraryFolderPath);
            createDirectoryOnDatastore(libraryId, storageUri, libraryFolderPath);
            return null;
         }
      };
      return executorService.submit(task);
   }

   @SneakyThrows
   private void validateDatastoreType(URI storageUri, URI libraryId) {
      // PMem datastores are rejected as storage backing.
      ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);
      String vcServerGuid = getVcServerGuid(storageUri);

      // Try-with-resources closes the handle even when one of the vAPI errors below is thrown.
      try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(vcServerGuid)) {
         Datastore datastore = vimHandle.getInventory().getDatastore(dsMoref);
         Datastore.Summary summary = datastore.getSummary();
         if (PmemUtil.isPmemDatastoreType(summary.getType())) {
            throw VapiErrorBuilder.build(Unsupported.class,
                  MessageKeys.unsupported_storage_backing_pmem_datastore,
                  datastore.getName());
         }
      } catch (ManagedObjectNotFound e) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_storage_backing_does_not_exist, storageUri.toString(),
               libraryId);
      }
   }

   /**
    * Resolves the moref and guid, then runs createDirectoryOnDatastoreCall through the proxy. An
    * unreachable VC server becomes InvalidArgument with the "inaccessible" key. Any other
    * exception goes through Throwables.propagate, which rethrows unchecked exceptions as they are
    * and wraps checked ones in RuntimeException.
    */
   private void createDirectoryOnDatastore(final URI libraryId, final URI storageUri,
         final String folderPath) {
      ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);
      String vcServerGuid = getVcServerGuid(storageUri);

      try {
         vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<Void>() {
            @Override
            public Void call(String serverGuid) {
               createDirectoryOnDatastoreCall(serverGuid, libraryId, storageUri, dsMoref, folderPath);
               return null;
            }
         });
      } catch (VcentersInaccessibleException vie) {
         logger.error("Storage backing {} is inaccessible, reason: {}", storageUri, vie.getMessage());
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_storage_backing_inaccessible, storageUri, libraryId);
      } catch (Exception e) {
         throw Throwables.propagate(e);
      }
   }

   @SneakyThrows
   private void createDirectoryOnDatastoreCall(String serverGuid, final URI libraryId,
         final URI storageUri, ManagedObjectReference dsMoref, String folderPath) {
      // Boxed type, because the capability getter can return null. The null case is mapped to true
      // just below.
      Boolean topLevelDirCreateSupported = false;
      try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
         try {
            Datastore datastore = vimHandle.getInventory().getDatastore(dsMoref);
            Capability capability = datastore.getCapability();
            topLevelDirCreateSupported = capability.getTopLevelDirectoryCreateSupported();
            // A datastore without topLevelDirectoryCreateSupported set is treated as supporting it.
            if (topLevelDirCreateSupported == null) {
               topLevelDirCreateSupported = true;
            }
         } catch (ManagedObjectNotFound e) {
            logger
                  .error(
                        "Cannot get datastore capability for datastore {} because the specified datastore cannot be found.",
                        dsMoref, e);
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_storage_backing_does_not_exist, storageUri.toString(),
                  libraryId);
         }

         // The datacenter lookup is started here but only awaited by futureDc.get() in the
         // makeDirectory call. If it fails, the ExecutionException is unwrapped in the handler
         // further down.
         Future<ManagedObjectReference> futureDc =
               vimHandle.getInventory().getDatacenterForDatastore(dsMoref);
         // For a datastore named "ds1" and folderPath "/contentlib-abc", this yields "[ds1]
         // /contentlib-abc", and getDatastoreName on the next line returns "ds1" for error
         // messages.
         String folder = generateDatastoreFolderPath(serverGuid, dsMoref, folderPath);
         String datastoreName = getDatastoreName(folder);

         try {
            boolean createSubDirectory = true;
            String directoryPath;
            if (topLevelDirCreateSupported) {
               directoryPath = folder;
            } else {
               VsanDirectoryPath vsanDirectoryPath = new VsanDirectoryPath(folder);
               String topLevelDirectoryId = createTopLevelDirectory(vimHandle, dsMoref,
                     vsanDirectoryPath.getTopLevelDirectoryDisplayName());
               assert !StringUtils.isEmpty(topLevelDirectoryId);
               // The path is rebuilt from the parsed datastore name, the id returned for the
               // top-level directory (in place of its display name), and the remaining
               // subdirectory path.
               directoryPath =
                     vsanDirectoryPath.getDatastoreName() + " " + topLevelDirectoryId + "/"
                           + vsanDirectoryPath.getSubDirectoryPath();
               if (vsanDirectoryPath.getSubDirectoryPath() == "") {
                  createSubDirectory = false;
               }
            }

            // Skipped when the only directory needed was the top-level one, which
            // createTopLevelDirectory has already made.
            if (createSubDirectory) {
               // The last argument, false, turns off parent creation. A directory that already
               // exists raises FileAlreadyExists, which is caught below and only logged, so
               // calling create twice for the same library or item succeeds.
               vimHandle.getServiceStubFactory().getFileManager()
                     .makeDirectory(directoryPath, futureDc.get(), false);
            }
         } catch (FileAlreadyExists e) {
            // directory already exists
            logger.trace("Folder {} already exists on datastore {}", folderPath, dsMoref);

         } catch (InvalidDatastore e) {
            logger.error(
                  "Cannot create container directory {} on datastore {} because the datastore in invalid.",
                  folderPath, dsMoref, e);
            // handleInvalidDatastoreException throws on every path, so this catch never falls
            // through to the success log.
            handleInvalidDatastoreException(e, libraryId, datastoreName);

         } catch (CannotCreateFile e) {
            // CannotCreateFile is reported when the parent directory is missing. For an item
            // folder, that means the library folder is gone, so LibraryBackingNotFoundException is
            // thrown. For a library folder, the failure is reported as InternalServerError.
            boolean isItem = doesFolderPathRepresentLibraryItem(folderPath);
            logger
                  .error(
                        "Cannot create container directory {} on datastore {} since the parent directory does not exist.",
                        folderPath, dsMoref, e);
            if (isItem) {
               // item with missing library
               throw new LibraryBackingNotFoundException(libraryId, storageUri);
            }
            throw VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.fail_to_create_directory, folder);

         } catch (FileFault e) {
            logger.error("Cannot create container directory {} on datastore {}.", folderPath,
                  dsMoref, e);
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.fail_to_create_directory, folder);
         } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the executor thread
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
         } catch (ExecutionException e) {
            // Only the datacenter future's get() can produce this; its cause is rethrown wrapped
            // so that the ExecutionException layer is dropped.
            throw new RuntimeException(e.getCause());
         }

         logger.debug("Directory {} is created on datastore {} for library {} successfully.",
               folderPath, dsMoref, libraryId);
      }
   }

   /**
    * Trailing separators are trimmed, then only the last segment is checked. Example:
    * "/contentlib-abc/" becomes "/contentlib-abc", whose last part "contentlib-abc" has the
    * prefix, so the result is false. "/contentlib-abc/123" ends in "123", so the result is true. A
    * path made only of separators trims to "", which counts as an item.
    */
   private boolean doesFolderPathRepresentLibraryItem(String folderPath) {
      while (folderPath.endsWith(SEPARATOR)) {
         folderPath = folderPath.substring(0, folderPath.length() - 1);
      }
      String[] parts = folderPath.split(SEPARATOR);
      boolean isItem;
      if (parts[parts.length - 1].startsWith(CONTENT_ROOT_FOLDER_PREFIX)) {
         isItem = false;
      } else {
         isItem = true;
      }
      return isItem;
   }

   /**
    * A null or empty guid from the storage URI is returned unchecked. A non-empty guid that
    * vcenterServersInfo does not know throws RuntimeException on the caller's thread, before any
    * task is submitted or any VC call is made.
    */
   private String getVcServerGuid(URI storageUri) {
      String serverGuid = ClsIdUtils.getServerGuidFromDatastoreStorageUri(storageUri);
      if (!StringUtils.isEmpty(serverGuid) && !vcenterServersInfo.hasVcenter(serverGuid)) {
         logger.error("vc server {} is not available on the server.", serverGuid);
         throw new RuntimeException("vc server " + serverGuid
               + " is not available on the server.");
      }
      return serverGuid;
   }

   /**
    * Expects the "[name] path" form built by constructDatastoreFolderPath. For "[ds1] /x",
    * indexOf("]") is 4 and substring(1, 4) gives "ds1". The asserts are checked only when
    * assertions are enabled.
    */
   private String getDatastoreName(String dsFolderPath) {
      assert dsFolderPath.startsWith("[");
      assert dsFolderPath.indexOf("]") > 1;
      return dsFolderPath.substring(1, dsFolderPath.indexOf("]"));
   }

   /**
    * Never returns normally. The three known subtypes each map to their own InvalidArgument
    * message key, and InvalidDatastorePath also passes its message, or "" when it is null. Any
    * other InvalidDatastore reaches the generic key at the end.
    */
   private void handleInvalidDatastoreException(InvalidDatastore invalid, URI libraryId,
         String datastoreName) {

      if (invalid instanceof DatastoreNotWritableOnHost) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_storage_backing_no_write_access, datastoreName, libraryId);
      } else if (invalid instanceof InaccessibleDatastore) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_storage_backing_inaccessible, datastoreName, libraryId);
      } else if (invalid instanceof InvalidDatastorePath) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.invalid_storage_backing_invalid_path, datastoreName, libraryId,
               invalid.getMessage() == null ? "" : invalid.getMessage());
      }
      throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.invalid_storage_backing, datastoreName, libraryId);
   }

   /**
    * Unlike library creation, no datastore-type validation is done here. The item folder is
    * created under the library folder, and a missing library folder surfaces as
    * LibraryBackingNotFoundException through the Future.
    */
   @Override
   public Future<Void> create(final URI storageUri, final URI libraryId, final URI libraryItemId) {
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            String folderPath = generateLibraryItemFolderPath(libraryId, libraryItemId);
            logger.trace("Start creating Library item directory {}....", folderPath);
            createDirectoryOnDatastore(libraryId, storageUri, folderPath);
            return null;
         }
      };
      return executorService.submit(task);
   }

   /**
    * The datastore path is resolved before the task is submitted. A datastore missing from the
    * inventory therefore throws StorageBackingNotFoundException from this call, not from the
    * returned Future.
    */
   @Override
   public Future<Void> delete(URI storageUri, URI libraryId, URI libraryItemId)
         throws StorageBackingNotFoundException {
      return deleteEntityContentFromDatastore(storageUri, libraryItemId,
            generateLibraryItemFolderPath(libraryId, libraryItemId), "library item");
   }

   /**
    * Starts one independent task per file name and returns their futures keyed by file name. A
    * name listed twice yields two deletions, but the map keeps only the later future because
    * HashMap.put replaces the earlier entry. The server guid is checked once up front; the moref
    * is computed inside each task.
    */
   public Map<String, Future<?>> deleteFiles(final URI storageUri, final URI libraryId,
         final URI libraryItemId, final List<String> fileNames) {
      final String vcServerGuid = getVcServerGuid(storageUri);
      Map<String, Future<?>> futureMap = new HashMap<String, Future<?>>();

      for (final String fileName : fileNames) {
         Callable<Boolean> task = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
               ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);

               vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<Void>() {
                  @Override
                  public Void call(String serverGuid) throws Exception {
                    // vcServerGuid, taken from the storage URI, is used to build the datastore
                    // path through a nested proxy call. serverGuid is the one the proxy handed to
                    // this callable, and it is used to open the handle.
                    deleteFileOnDatastoreCall(serverGuid, storageUri, libraryId, libraryItemId, vcServerGuid,
                       dsMoref, fileName);
                    return null;
                  }
               });
               return true;
            }

         };
         Future<Boolean> future = executorService.submit(task);
         futureMap.put(fileName, future);
      }
      return futureMap;
   }

   /**
    * Asks the datastore browser for file sizes only, with type and owner details switched off.
    * Only one match pattern is used: a single file or folder name, or "*".
    */
   private SearchSpec createSearchSpec(String matchPattern) {
      SearchSpec searchSpec = new SearchSpecImpl();
      searchSpec.setDetails(new FileInfoImpl.DetailsImpl());
      searchSpec.getDetails().setFileSize(true);
      searchSpec.getDetails().setFileType(false);
      searchSpec.getDetails().setFileOwner(false);
      searchSpec.setMatchPattern(new String[] {matchPattern});
      return searchSpec;
   }

   /**
    * Flattens the results of a recursive search into full datastore paths. Null or empty input
    * gives an empty list, and a folder result without files is skipped. For folder "[ds1]
    * /contentlib-a/item1" and file "f.ovf", the entry is "[ds1] /contentlib-a/item1/f.ovf", with
    * the separator added only when the folder path lacks one.
    */
   private List<String> convertSearchResultsToList(SearchResults[] results,
         String libraryFolderPath, String fileName) {
      List<String> fullFilePaths = new ArrayList<String>();
      if (results == null || results.length == 0) {
         logger
               .warn(
                     "DatastoreBrowser returned null search results. "
                           + "Could not find file {} in folder {}.",
                     fileName, libraryFolderPath);
         return fullFilePaths;
      }

      String folderPathStr;
      for (SearchResults result : results) {
         folderPathStr = result.getFolderPath();
         FileInfo[] fileInfos = result.getFile();
         if (fileInfos == null) {
            // search result returned but file not found
            logger.debug("Could not find file {} in folder {}.", fileName, libraryFolderPath);
            // A result with no files is skipped, and later results are still examined.
            continue; // skip this folder since file not found
         }
         // Each folder can match the exact name at most once. When assertions are disabled and a
         // result still holds several files, only the first is used.
         assert (fileInfos.length == 1);
         String relativeFilePath = fileInfos[0].getPath();
         if (StringUtils.isEmpty(relativeFilePath)) {
            // search returned something weird, file path is missing
            logger.error("Search returned invalid result. No file path in fileInfo: {}",
                  fileInfos[0]);
            // A matched file with no path cannot be turned into a deletable path, so the whole
            // search fails instead of returning a partial list.
            throw new FileOperationException("Error searching file: " + fileName + " in folder: "
                  + libraryFolderPath);
         }
         if (!folderPathStr.endsWith(SEPARATOR)) {
            folderPathStr = folderPathStr + SEPARATOR;
         }
         String fullFilePath = folderPathStr + relativeFilePath;
         fullFilePaths.add(fullFilePath);
      }
      return fullFilePaths;
   }

   /**
    * Searches the library folder and all of its subfolders for entries named fileName, and returns
    * their full datastore paths. The task future is waited on with no time limit, unlike
    * searchFolderOnDatastore. ExecutionException is unwrapped to its InvalidDatastore or FileFault
    * cause, and any other cause is wrapped in RuntimeException.
    */
   @SneakyThrows
   private List<String> searchFilesInDatastore(String serverGuid, final URI libraryId,
         final ManagedObjectReference dsMoref, String fileName) throws Exception {

      List<String> fullFilePaths = null;
      try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
         Datastore ds = vimHandle.getInventory().getDatastore(dsMoref);
         DatastoreBrowser browser =
               vimHandle.getSvc().getStubFactory().getDatastoreBrowser(ds.getBrowser());
         // Uses the summary name and a trailing separator, giving for example "[ds1]
         // /contentlib-<uuid>/" as the root of the subfolder search.
         String libraryFolderPath =
               "[" + ds.getSummary().getName() + "] " + generateLibraryFolderPath(libraryId) + "/";
         ManagedObjectReference taskMoRef =
               browser.searchSubFolders(libraryFolderPath, createSearchSpec(fileName));
         Future<SearchResults[]> taskFuture = vimHandle.monitorTask(taskMoRef);
         SearchResults[] results = taskFuture.get();
         fullFilePaths = convertSearchResultsToList(results, libraryFolderPath, fileName);
      } catch (ExecutionException ex) {
         Throwable cause = ex.getCause();
         if (cause instanceof InvalidDatastore) {
            logger.error("Cannot find file {} on datastore {}", fileName, dsMoref, cause);
            throw (InvalidDatastore) cause;
         } else if (cause instanceof FileFault) {
            logger.error("Cannot find file {} on datastore {}", fileName, dsMoref, cause);
            throw (FileFault) cause;
         } else {
            logger.error("Cannot find file {} on datastore {}", fileName, dsMoref, cause);
            throw new RuntimeException(cause);
         }
      }
      return fullFilePaths;
   }

   /**
    * Searches one folder without descending into subfolders, and waits at most
    * DEFAULT_SEARCH_TIMEOUT_S (30) seconds for the task. A slower search throws TimeoutException
    * to the caller, which each caller rewraps with its own message.
    */
   private SearchResults searchFolderOnDatastore(VcVimHandle vimHandle, Datastore datastore,
         String folderPath, String fileNamePattern) throws InvalidDatastore, FileFault,
         ExecutionException, InterruptedException, TimeoutException {
      DatastoreBrowser browser =
            vimHandle.getSvc().getStubFactory().getDatastoreBrowser(datastore.getBrowser());
      SearchSpec searchSpec = createSearchSpec(fileNamePattern);
      ManagedObjectReference taskMoRef = browser.search(folderPath, searchSpec);
      Future<SearchResults> taskFuture = vimHandle.monitorTask(taskMoRef);
      SearchResults results = taskFuture.get(DEFAULT_SEARCH_TIMEOUT_S, TimeUnit.SECONDS);
      return results;
   }

   @Override
   public Future<List<String>> listItemContent(final URI libraryId, final URI itemId,
         final URI storageUri) {
      final String vcServerGuid = getVcServerGuid(storageUri);
      final ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);

      Callable<List<String>> task = new Callable<List<String>>() {

         @Override
         public List<String> call() throws Exception {

            return vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<List<String>>() {
                @Override
                @SneakyThrows
                public List<String> call(String serverGuid) throws Exception {
                  try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
                     try {
                        Datastore ds = vimHandle.getInventory().getDatastore(dsMoref);
                        String itemPath =
                           constructDatastoreFolderPath(ds,
                              generateLibraryItemFolderPath(libraryId, itemId));
                        SearchResults results =
                           searchFolderOnDatastore(vimHandle, ds, itemPath, SEARCH_PATTERN_ALL_FILES);
                        if (results == null || results.getFile() == null) {
                           logger.debug(
                              "Did not get any search results while looking up item {} on datastore {}.",
                              itemId, dsMoref);
                           // Collections.emptyList() is immutable, so callers must not add to the
                           // returned list in this case.
                           return Collections.emptyList();
                        }
                        List<String> fileNames = new ArrayList<String>(results.getFile().length);
                        for (FileInfo file : results.getFile()) {
                           fileNames.add(file.getPath());
                        }
                        return fileNames;
                     } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        if (cause instanceof InvalidDatastore) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw (InvalidDatastore) cause;
                        } else if (cause instanceof InvalidArgument) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw (FileFault) cause;
                        } else if (cause instanceof FileNotFound) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw new LibraryBackingNotFoundException(libraryId, storageUri);
                        } else if (cause instanceof Exception) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw ex;
                        } else {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw new RuntimeException(cause);
                        }
                     } catch (TimeoutException timeout) {
                        String errorMessage =
                           "Timeout while searching folder for item " + itemId + " on storage "
                              + storageUri + " after " + DEFAULT_SEARCH_TIMEOUT_S + " seconds.";
                        logger.error(errorMessage, timeout);
                        // The rethrown exception carries only the message; the original timeout is
                        // logged on the line above.
                        throw new TimeoutException(errorMessage);
                     }

                  }
               }
            });
         }
      };
      return restoreExecutorService.submit(task);
   }

   @Override
   public Future<List<String>> listLibraryContent(final URI libraryId, final URI storageUri) {
      final String vcServerGuid = getVcServerGuid(storageUri);
      final ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);

      Callable<List<String>> task = new Callable<List<String>>() {

         @Override
         public List<String> call() throws Exception {
            return vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<List<String>>() {
               @Override
               @SneakyThrows
               public List<String> call(String serverGuid) throws Exception {
                  try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
                     try {
                        Datastore ds = vimHandle.getInventory().getDatastore(dsMoref);
                        String libraryPath =
                           constructDatastoreFolderPath(ds, generateLibraryFolderPath(libraryId));
                        SearchResults results =
                           searchFolderOnDatastore(vimHandle, ds, libraryPath,
                              SEARCH_PATTERN_ALL_FILES);
                        if (results == null || results.getFile() == null) {
                           logger.debug(
                              "Did not get any search results while looking up library {} on datastore {}.",
                              libraryId, dsMoref);
                           return Collections.emptyList();
                        }
                        List<String> itemFolderNames =
                           new ArrayList<String>(results.getFile().length);
                        for (FileInfo file : results.getFile()) {
                           itemFolderNames.add(file.getPath());
                        }
                        return itemFolderNames;
                     } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        if (cause instanceof InvalidDatastore) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw (InvalidDatastore) cause;
                        } else if (cause instanceof InvalidArgument) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw (FileFault) cause;
                        } else if (cause instanceof FileNotFound) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw new LibraryBackingNotFoundException(libraryId, storageUri);
                        } else if (cause instanceof Exception) {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw ex;
                        } else {
                           logger.error("Cannot find library {} on datastore {}", libraryId, dsMoref,
                              cause);
                           throw new RuntimeException(cause);
                        }
                     } catch (TimeoutException timeout) {
                        String errorMessage =
                           "Timeout while searching folder for library " + libraryId + " on storage "
                              + storageUri + " after " + DEFAULT_SEARCH_TIMEOUT_S + " seconds.";
                        logger.error(errorMessage, timeout);
                        throw new TimeoutException(errorMessage);
                     }
                  }
               }
            });
         }
      };
      return restoreExecutorService.submit(task);
   }

   @SneakyThrows
   private void deleteFiles(String serverGuid, List<String> filePaths,
         final ManagedObjectReference dsMoref) throws Exception {
      if (filePaths.isEmpty()) {
         logger.warn("No files to be deleted on datastore {}", dsMoref);
      }

      try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
         Future<ManagedObjectReference> futureDc =
               vimHandle.getInventory().getDatacenterForDatastore(dsMoref);

         ManagedObjectReference deleteTask = null;

         FileManager fileManager = vimHandle.getServiceStubFactory().getFileManager();
         for (String fullFilePath : filePaths) {
            deleteTask = null;
            logger.debug("Deleting file {} from datastore {}", fullFilePath, dsMoref);
            // Blocks on the datacenter future the first time; later iterations get the already
            // completed value.
            deleteTask = fileManager.deleteFile(fullFilePath, futureDc.get());

            Future<?> future = vimHandle.monitorTask(deleteTask);
            try {
               future.get();
            } catch (ExecutionException e) {
               Throwable cause = e.getCause();
               if (cause instanceof FileNotFound) {
                  // in case of file/folder already deleted, ignore the failure
                  logger.warn("Cannot find file {}, ignore deletion", fullFilePath);
               } else {
                  logger.error("Cannot delete file {}.", fullFilePath);
                  throw e;
               }

            }
         }
      } catch (ExecutionException ex) {
         Throwable cause = ex.getCause();
         if (cause instanceof InvalidDatastore) {
            logger.error("Cannot delete file on datastore {}", dsMoref, cause);
            throw (InvalidDatastore) cause;
         } else if (cause instanceof FileFault) {
            logger.error("Cannot delete file on datastore {}", dsMoref, cause);
            throw (FileFault) cause;
         } else {
            logger.error("Cannot delete file on datastore {}", dsMoref, cause);
            throw new RuntimeException(cause);
         }
      }
   }

   @SneakyThrows
   private void deleteFileOnDatastoreCall(String serverGuid, final URI storageUri,
         final URI libraryId, final URI libraryItemId, String vcServerGuid,
         final ManagedObjectReference dsMoref, final String fileName) throws Exception {

     try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
       Future<ManagedObjectReference> futureDc =
          vimHandle.getInventory().getDatacenterForDatastore(dsMoref);
       String file;
       try {
         // Resolving the path makes its own proxy call. A datastore missing from the inventory is
         // caught just below and turned into StorageBackingNotFoundException for the storage URI.
         file =
            generateDatastoreFolderPath(vcServerGuid, dsMoref,
               generateFilePath(libraryId, libraryItemId, fileName));
       } catch (ManagedObjectNotFound e) {
         logger
            .error(
               "Cannot delete library files on datastore {} because the datastore cannot be found.",
               dsMoref, e);
         throw new StorageBackingNotFoundException(storageUri);
       }
       ManagedObjectReference deleteTask = null;

       FileManager fileManager = vimHandle.getServiceStubFactory().getFileManager();
       if (fileName.endsWith(VMDK_EXTENSION)) {
         deleteTask = fileManager.delete(futureDc.get(), file,
            FileManager.FileType.VirtualDisk.name());
       } else {
         deleteTask = fileManager.deleteFile(file, futureDc.get());
       }
       logger.debug("Deleting file {} from datastore {}", fileName, dsMoref);

       Future<?> future = vimHandle.monitorTask(deleteTask);
       future.get();
     } catch (ExecutionException ex) {
       Throwable cause = ex.getCause();
       if (cause instanceof FileNotFound) {
         logger.warn("Cannot find file {} of library item {}, ignore deletion", fileName,
            libraryItemId);
       } else if (cause instanceof InvalidDatastore) {
         logger.error("Cannot delete library item {} backing files {} on datastore {}",
            libraryItemId, fileName, dsMoref, cause);
         throw (InvalidDatastore) cause;
       } else if (cause instanceof FileFault) {
         logger.error("Cannot delete library item {} backing files {} on datastore {}",
            libraryItemId, fileName, dsMoref, cause);
         throw (FileFault) cause;
       } else {
         logger.error("Cannot delete library item {} backing files {} on datastore {}",
            libraryItemId, fileName, dsMoref, cause);
         throw new RuntimeException(cause);
       }
     }
   }

   /**
    * Deletes the whole library folder, including every item folder inside it, with one folder
    * delete task.
    */
   @Override
   public Future<Void> delete(URI storageUri, URI libraryId) throws StorageBackingNotFoundException {
      return deleteEntityContentFromDatastore(storageUri, libraryId,
            generateLibraryFolderPath(libraryId), "library");
   }

   private Future<Void> deleteEntityContentFromDatastore(final URI storageUri, final URI entityId,
         final String entityFolderPath, final String entityType)
         throws StorageBackingNotFoundException {
      final String vcServerGuid = getVcServerGuid(storageUri);
      final ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);
      String folder;
      try {
         folder = generateDatastoreFolderPath(vcServerGuid, dsMoref, entityFolderPath);
      } catch (ManagedObjectNotFound e) {
         logger
               .warn(
                     "storage backing {} of {} with id {} was not found, content on storage backing will not be deleted ",
                     storageUri, entityType, entityId);
         throw new StorageBackingNotFoundException(storageUri);
      }

      // Read before the task starts, so a configuration change made while a delete is running does
      // not affect that delete's wait.
      final int maxContentDeleteWaitTimeoutS =
            configurationService.getInt(MAX_CONTENT_DELETE_WAIT_TIMEOUT_CONFIG,
                  DEFAULT_MAX_CONTENT_DELETE_WAIT_TIMEOUT_S);

      final String deleteContentFolder = folder;
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            return vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<Void>() {
               @Override
               public Void call(String serverGuid) throws Exception {
                 deleteEntityContentFromDatastoreCall(serverGuid, storageUri, dsMoref, entityId, entityType,
                    deleteContentFolder, maxContentDeleteWaitTimeoutS);
                 return null;
               }
            });
         }
      };
      return executorService.submit(task);
   }

   @SneakyThrows
   private void deleteEntityContentFromDatastoreCall(String serverGuid, final URI storageUri,
         final ManagedObjectReference dsMoref, final URI entityId, final String entityType,
         final String folder, final int maxContentDeleteWaitTimeoutS) throws Exception {

      try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
         Future<ManagedObjectReference> futureDc =
               vimHandle.getInventory().getDatacenterForDatastore(dsMoref);
         ManagedObjectReference deleteTask = null;
         deleteTask = vimHandle.getServiceStubFactory().getFileManager().deleteFile(folder,
               futureDc.get());
         logger.debug("started task {} to delete {} with id {}, path {}", deleteTask.toString(),
               entityType, entityId, folder);
         Future<?> future = vimHandle.monitorTask(deleteTask);

         // wait until the delete task is finished
         future.get(maxContentDeleteWaitTimeoutS, TimeUnit.SECONDS);
         logger.debug("finished task {} to delete {} with id {}, path {}", deleteTask.toString(),
               entityType, entityId, folder);
      } catch (InterruptedException e) {
         // Restores the interrupt flag, because the wait was cut short and the caller of the
         // executor thread may need to observe the interruption.
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      } catch (TimeoutException timeout) {
         StringBuilder errorMsg =
               new StringBuilder().append("Timeout while waiting to delete file ").append(folder)
                     .append(" on storage ").append(storageUri).append(" after ")
                     .append(maxContentDeleteWaitTimeoutS).append(" seconds.");
         logger.error(errorMsg.toString(), timeout);
         throw new TimeoutException(errorMsg.toString());
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof FileNotFound) {
            // in case of file/folder already deleted, ignore the failure
            logger.warn("folder for {} with id {} is not found, ignore deletion", entityType,
                  entityId);
         } else if (cause instanceof CannotDeleteFile) {
            logger.warn("storage backing {} encountered error when deleting {} with id {}",
                  storageUri, entityType, entityId);
            throw new FileOperationException(e.getCause());
         } else {
            logger.error("Cannot delete {} with id {} backing files on datastore {}", entityType,
                  entityId, dsMoref, cause);
            throw new RuntimeException(cause);
         }
      }
   }

   /**
    * Get an endpoint for downloading a file of a library or library item from the datastore.
    *
    * @return TransferEndpoint of the download file
    */
   public TransferEndpoint getDownloadEndpoint(URI storageUri, URI libraryId, URI libraryItemId,
         String fileName) throws StorageBackingNotFoundException {
      // Before the endpoint is built, getTransferEndpoint confirms that the library folder (or the
      // item folder when libraryItemId is set) exists, so a missing backing fails here instead of
      // later in the transfer.
      return getTransferEndpoint(storageUri, libraryId, libraryItemId, fileName, RequestMethod.GET);
   }

   /**
    * Unlike the public variant, this performs no VC lookup and no folder check: the given path
    * becomes the URI as it stands. The three-argument URI constructor, with no scheme and no
    * fragment, percent-encodes characters that are illegal in a URI, such as spaces, and a
    * URISyntaxException becomes IllegalArgumentException.
    */
   private TransferEndpoint getDownloadEndpoint(String fullFilePath) {
      TransferEndpoint endpoint = new TransferEndpoint();
      URI uri = null;
      try {
         uri = new URI(null, fullFilePath, null);
      } catch (URISyntaxException e) {
         logger.error("Error constructing uri from file path:" + fullFilePath);
         throw new IllegalArgumentException(e);
      }

      logger.info("setting transfer URI to {}", uri);
      endpoint.setUri(uri);

      return endpoint;
   }

   @Override
   public TransferEndpoint getUploadEndpoint(URI storageUri, URI libraryId, URI libraryItemId,
         String fileName) throws StorageBackingNotFoundException {
      return getTransferEndpoint(storageUri, libraryId, libraryItemId, fileName, RequestMethod.PUT);
   }

   @Override
   public URI getFileUri(URI storageUri, URI libraryId, URI libraryItemId, String fileName) {
      // Always throws; this plugin hands out file locations through getUploadEndpoint,
      // getDownloadEndpoint and the folder-URI methods instead.
      throw new NotImplementedException();
   }

   @Override
   public Map<String, Future<?>> copyLibraryItemFiles(URI srcStorageUri, URI srcLibraryId,
         Map<String, URI> srcFileHrefMap, URI destStorageUri, URI destlibraryId, URI destLibItemId) {
      Map<String, Future<?>> futureMap = new HashMap<String, Future<?>>();
      for (String fileName : srcFileHrefMap.keySet()) {
         Future<?> future =
               copyLibraryItemFile(fileName, srcFileHrefMap.get(fileName), srcStorageUri,
                     srcLibraryId, destStorageUri, destlibraryId, destLibItemId);
         futureMap.put(fileName, future);
      }
      return futureMap;
   }

   public Future<?> copyLibraryItemFile(String fileName, URI srcFileHref, URI srcStorageUri,
         URI srcLibraryId, URI destStorageUri, URI destlibraryId, URI destLibItemId) {
      VcFileCopyItem vcCopyItem =
            populateVcFileCopyItem(fileName, srcFileHref, srcStorageUri, srcLibraryId,
                  destStorageUri, destlibraryId, destLibItemId);
      Future<ManagedObjectReference> future = copyFileInVC(vcCopyItem);

      return future;
   }

   @Override
   public boolean canCopy(URI srcStorageUri, URI destStorageUri) {
      // Returns true for every source and destination pair; copyFileInVC does the actual work
      // through one VC server.
      return true;
   }

   /**
    * The source path is cut out of the file href, while the target path is generated from the
    * destination library and item ids. For example, an href whose path is
    * "/root/contentlib-L/I/disk.vmdk" gives source "/contentlib-L/I/disk.vmdk", and the
    * destination becomes "/contentlib-L2/I2/disk.vmdk".
    */
   private VcFileCopyItem populateVcFileCopyItem(String fileName, URI srcFileHref,
         URI srcStorageUri, URI srcLibraryId, URI destStorageUri, URI destLibId, URI destLibItemId) {
      VcFileCopyItem vcCopyItem = new VcFileCopyItem();

      String srcLibItemFilePath = getFilePathFromFileHref(srcFileHref);
      String destLibItemFilePath = generateFilePath(destLibId, destLibItemId, fileName);

      vcCopyItem.sourceFilePath = srcLibItemFilePath;
      vcCopyItem.sourceDatastoreMoref = getDatastoreMoref(srcStorageUri);
      vcCopyItem.targetFilePath = destLibItemFilePath;
      vcCopyItem.targetDatastoreMoref = getDatastoreMoref(destStorageUri);
      vcCopyItem.sourceStorageUri = srcStorageUri;
      vcCopyItem.targetStorageUri = destStorageUri;
      vcCopyItem.sourceLibraryId = srcLibraryId;
      vcCopyItem.targetLibraryId = destLibId;
      return vcCopyItem;
   }

   @SneakyThrows
   private Future<ManagedObjectReference> copyFileInVC(VcFileCopyItem vcCopyItem) {
      BlockingFuture<ManagedObjectReference> taskFuture = null;
      ManagedObjectReference srcDatastoreMoref = null;
      ManagedObjectReference destDatastoreMoref = null;
      String sourceFilePath = null;
      String destFilePath = null;

      srcDatastoreMoref = vcCopyItem.sourceDatastoreMoref;
      destDatastoreMoref = vcCopyItem.targetDatastoreMoref;
      sourceFilePath = vcCopyItem.sourceFilePath;
      destFilePath = vcCopyItem.targetFilePath;

      logger
            .info(
                  "start copying library item files from (datastore {}, path {}) to (datastore {}, path {}) in VC",
                  srcDatastoreMoref, sourceFilePath, destDatastoreMoref, destFilePath);

      String vcServerGuid = getVcServerGuid(vcCopyItem.sourceStorageUri);
      // Uses the borrowed-handle factory instead of vcConnectionManager; the handle is still
      // closed by try-with-resources when the block ends.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow(vcServerGuid)) {
         VimServiceInstanceContentAccessor vimAccessor = vimHandle.getServiceStubFactory();
         VcInventory inventory = vimHandle.getInventory();

         Datastore srcDatastore = inventory.getDatastore(srcDatastoreMoref);
         Datastore destDatastore = inventory.getDatastore(destDatastoreMoref);
         if (srcDatastore == null || destDatastore == null) {
            logger.error("datastore {} or {} is invalid.", srcDatastoreMoref, destDatastoreMoref);
            throw new InternalServerError();
         }
         String sourceFileDsPath;
         try {
            // Each path resolution makes its own proxy call with a fresh handle, in addition to
            // the borrowed handle used for the copy itself.
            sourceFileDsPath =
                  generateDatastoreFolderPath(vcServerGuid, srcDatastoreMoref, sourceFilePath);
         } catch (ManagedObjectNotFound e) {
           logger
              .error(
                 "Cannot copy file {} from datastore {} because the datastore cannot be found.",
                   sourceFilePath, srcDatastoreMoref, e);
           throw VapiErrorBuilder.build(ResourceInaccessible.class,
              MessageKeys.invalid_storage_backing_does_not_exist, vcCopyItem.sourceStorageUri,
              vcCopyItem.sourceLibraryId);
         }
         String destFileDsPath;
         try {
           destFileDsPath =
                   generateDatastoreFolderPath(vcServerGuid, destDatastoreMoref, destFilePath);
         } catch (ManagedObjectNotFound e) {
           logger
              .error("Cannot copy file {} to datastore {} because the datastore cannot be found.",
                   destFilePath, destDatastoreMoref, e);
           throw VapiErrorBuilder.build(ResourceInaccessible.class,
              MessageKeys.invalid_storage_backing_does_not_exist, vcCopyItem.targetStorageUri,
              vcCopyItem.targetLibraryId);
         }

         // Both datacenter lookups are started before either is awaited, so the two can run at the
         // same time.
         Future<ManagedObjectReference> futureSrcDc =
               inventory.getDatacenterForDatastore(srcDatastoreMoref);
         Future<ManagedObjectReference> futureDestDc =
               inventory.getDatacenterForDatastore(destDatastoreMoref);
         ManagedObjectReference srcDatacenter = futureSrcDc.get();
         ManagedObjectReference destDatacenter = futureDestDc.get();

         // The task future is created before the copy call and passed to it. The copy method fills
         // it in, which is why this method can return the future without waiting for the copy to
         // finish.
         taskFuture = vimHandle.createVcTaskFuture();
         if (sourceFilePath.endsWith(VMDK_EXTENSION)) {
            ManagedObjectReference virtualDiskManagerMoref =
                  vimAccessor.getServiceInstanceContent().getVirtualDiskManager();
            VirtualDiskManager vDiskManager =
                  vimAccessor.getClient().createStub(VirtualDiskManager.class,
                        virtualDiskManagerMoref);
            vDiskManager.copyVirtualDisk(sourceFileDsPath, srcDatacenter, destFileDsPath,
                  destDatacenter, null, false, taskFuture);
         } else {
            FileManager fileManager = vimAccessor.getFileManager();
            fileManager.copyFile(sourceFileDsPath, srcDatacenter, destFileDsPath,
                  destDatacenter, true, taskFuture);
         }
      } catch (Exception e) {
         logger
               .error(
                     "Failed to copy library item in VC from {}:{} to {}:{}, error: {}",
                     srcDatastoreMoref, sourceFilePath, destDatastoreMoref, destFilePath,
                     e.getMessage());
         throw new InternalServerError();
      }
      return taskFuture;
   }

   private TransferEndpoint getTransferEndpoint(URI storageUri, URI libraryId, URI libraryItemId,
         String fileName, RequestMethod method) throws StorageBackingNotFoundException {
      TransferEndpoint endpoint = new TransferEndpoint();
      String vcServerGuid = getVcServerGuid(storageUri);

      // Fails if the library or library item folder does not exist on the datastore
      DatastoreUrlInfo datastoreUrlInfo =
            checkIfFolderExistsOnDs(vcServerGuid, storageUri, libraryId, libraryItemId);
      String filePath = generateFilePath(libraryId, libraryItemId, fileName);

      String datastoreUrl = datastoreUrlInfo.getDatastoreUrl();
      String actualVcServerGuid = datastoreUrlInfo.getServerGuid();

      // Add the server that holds the target datastore to the transfer endpoint uri
      String serverGuidQuery = "";
      if (vcenterServersInfo.areDatastoresAccessibleToAllServers()) {
         // use the guid of the server the datastore was actually found on
         serverGuidQuery = "?serverId=" + actualVcServerGuid;
      } else if (!StringUtils.isEmpty(vcServerGuid)) {
         // use the server guid taken from the storage uri
         serverGuidQuery = "?serverId=" + vcServerGuid;
      }

      URI uri;
      try {
         uri = new URI(null, (datastoreUrl + filePath + serverGuidQuery), null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }

      logger.info("setting transfer URI to {}", uri);
      endpoint.setUri(uri);

      return endpoint;
   }

   /**
    * Works offline: the storage URI string is prefixed with "urn:vmomi:" and parsed by IdUtils, so
    * no VC call happens here. The assert is checked only when assertions are enabled.
    */
   private static ManagedObjectReference getDatastoreMoref(URI storageUri) {
      assert storageUri.toString().startsWith(DEPRECATED_SCHEME);
      return IdUtils.getMoRef("urn:vmomi:" + storageUri);
   }

   private DatastoreUrlInfo checkIfFolderExistsOnDs(String vcServerGuid, final URI storageUri,
         final URI libraryId, final URI itemId) {
      try {
         return vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<DatastoreUrlInfo>() {
           @Override
           @SneakyThrows
           public DatastoreUrlInfo call(String serverGuid) throws Exception {
             ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);
             try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
               try {
                 if (itemId != null) {
                   // Check library item exists
                   Datastore datastore = vimHandle.getInventory().getDatastore(dsMoref);
                   if (datastore == null) {
                     logger.error("Unable to find datastore {} in inventory", dsMoref);
                     throw new NotFound();
                   }

                   String folderPath =
                      constructDatastoreFolderPath(datastore,
                         generateLibraryFolderPath(libraryId));
                   String folderName = itemId.toString();
                   SearchResults searchResults =
                      searchFolderOnDatastore(vimHandle, datastore, folderPath, folderName);
                   if (searchResults == null || searchResults.getFile() == null) {
                     logger.error("Unable to find file / folder {} in folder {} in datastore {}.",
                        folderName, folderPath, getDatastoreMoref(storageUri));
                     throw new ItemBackingNotFoundException(itemId, storageUri);
                   }

                   // The guid is lower-cased here, so the serverId query built from it in
                   // getTransferEndpoint is always in lower case.
                   return new DatastoreUrlInfo(datastore.getInfo().getUrl(), vimHandle
                      .getServerGuid().toLowerCase());
                 } else {
                   // Check library content folder exists
                   Datastore datastore = vimHandle.getInventory().getDatastore(dsMoref);
                   if (datastore == null) {
                     logger.error("Unable to find datastore {} in inventory", dsMoref);
                     throw new NotFound();
                   }

                   // An empty folder path gives "[name] ", which is the root of the datastore,
                   // where library folders are created.
                   String folderPath = constructDatastoreFolderPath(datastore, StringUtils.EMPTY);
                   String folderName = generateLibraryFolderName(libraryId);
                   SearchResults searchResults =
                      searchFolderOnDatastore(vimHandle, datastore, folderPath, folderName);
                   if (searchResults == null || searchResults.getFile() == null) {
                     logger.error("Unable to find file / folder {} in folder {} in datastore {}.",
                        folderName, folderPath, getDatastoreMoref(storageUri));
                     throw new LibraryBackingNotFoundException(libraryId, storageUri);
                   }

                   return new DatastoreUrlInfo(datastore.getInfo().getUrl(), vimHandle
                      .getServerGuid().toLowerCase());
                 }
               } catch (ExecutionException ex) {
                 if (ex.getCause() instanceof FileNotFound) {
                   logger.error("Cannot find folder for library {} in datastore {}.", libraryId,
                      dsMoref, ex);
                   throw new LibraryBackingNotFoundException(libraryId, storageUri);
                 }
                 logger.error("Unable to search in folder for library {} in datastore {}.",
                    libraryId, dsMoref, ex);
                 throw ex;
               } catch (InvalidDatastore | FileFault | InterruptedException ex) {
                 logger.error("Unable to search in folder for library {} in datastore {}.",
                    libraryId, dsMoref, ex);
                 throw ex;
               } catch (ManagedObjectNotFound e) {
                 logger.error("Cannot find datastore {}.", dsMoref);
                 throw new StorageBackingNotFoundException(storageUri);
               } catch (TimeoutException timeout) {
                 String errorMessage =
                    "Timeout while searching folder for library " + libraryId + " on storage "
                       + storageUri + " after " + DEFAULT_SEARCH_TIMEOUT_S + " seconds.";
                 logger.error(errorMessage, timeout);
                 throw new TimeoutException(errorMessage);
               }
             }
           }
         });
      } catch (VcentersInaccessibleException vie) {
         logger.error("Storage backing {} is inaccessible, reason: {}", storageUri, vie.getMessage());
         throw new StorageBackingInaccessibleException(storageUri);
      } catch (Exception e) {
         throw Throwables.propagate(e);
      }
   }

   private static String getFilePathFromFileHref(URI fileHref) {
      // The decoded path, without the "?serverId=" query getTransferEndpoint adds to the href.
      String fileHrefStr = fileHref.getPath();
      // "/" plus the prefix gives "/contentlib-". The substring keeps everything from the first
      // occurrence onward, so any datastore-specific prefix in front of it is dropped.
      String libraryPrefix = SEPARATOR + CONTENT_ROOT_FOLDER_PREFIX;

      assert fileHrefStr.contains(libraryPrefix);
      return fileHrefStr.substring(fileHrefStr.indexOf(libraryPrefix));
   }

   /**
    * With item I, library L and file "f.ovf" the result is "/contentlib-L/I/f.ovf". With a null
    * item id the file sits directly in the library folder: "/contentlib-L/f.ovf".
    */
   private static String generateFilePath(URI libraryId, URI libraryItemId, String fileName) {
      if (libraryItemId != null) {
         return generateLibraryItemFolderPath(libraryId, libraryItemId) + SEPARATOR + fileName;
      } else {
         return generateLibraryFolderPath(libraryId) + SEPARATOR + fileName;
      }
   }

   /**
    * Gives "/contentlib-<library uuid>/<item uuid>", where both UUID strings come from
    * ClsIdUtils.toUuidStr.
    */
   private static String generateLibraryItemFolderPath(URI libraryId, URI libraryItemId) {
      return generateLibraryFolderPath(libraryId) + SEPARATOR
            + ClsIdUtils.toUuidStr(libraryItemId);
   }

   private static String generateLibraryFolderPath(URI libraryId) {
      // The leading separator matters: getLibraryFolderUri and getItemFolderUri strip it with
      // substring(1) before resolving against the storage root.
      return SEPARATOR + generateLibraryFolderName(libraryId);
   }

   private static String generateLibraryFolderName(URI libraryId) {
      return CONTENT_ROOT_FOLDER_PREFIX + ClsIdUtils.toUuidStr(libraryId);
   }

   private String constructDatastoreFolderPath(Datastore datastore, String folderPath) {
      // Builds the "[datastore name] path" form expected by the file manager and datastore browser
      // calls. getDatastoreName parses this form back.
      return "[" + datastore.getName() + "] " + folderPath;
   }

   /**
    * Opens its own proxy call and handle only to read the datastore's name. A datastore that is
    * absent from the inventory gives NotFound. Callers in this class catch ManagedObjectNotFound
    * from it. An unreachable VC server becomes StorageBackingInaccessibleException, built from the
    * moref value because no storage URI is available here.
    */
   private String generateDatastoreFolderPath(String vcServerGuid, final ManagedObjectReference dsMoref,
         final String path) {
      try {
         return vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<String>() {
           @Override
           @SneakyThrows
           public String call(String serverGuid) {
             try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
               Datastore ds = vimHandle.getInventory().getDatastore(dsMoref);
               if (ds == null) {
                 logger.error("Datastore {} not found in the inventory.", dsMoref);
                 throw new NotFound();
               }
               return constructDatastoreFolderPath(ds, path);
             }
           }
         });
      } catch (VcentersInaccessibleException vie) {
         logger.error("Storage backing {} is inaccessible, reason: {}", dsMoref.getValue(), vie.getMessage());
         throw new StorageBackingInaccessibleException(URI.create(dsMoref.getValue()));
      } catch (Exception e) {
         throw Throwables.propagate(e);
      }
   }

   /**
    * Plain holder that populateVcFileCopyItem fills and copyFileInVC reads. The library ids and
    * storage URIs are carried along only for the error messages built during the copy.
    */
   private static class VcFileCopyItem implements Serializable {
      private static final long serialVersionUID = 1L;
      public String sourceFilePath;
      public String targetFilePath;
      public ManagedObjectReference sourceDatastoreMoref;
      public ManagedObjectReference targetDatastoreMoref;
      public URI sourceLibraryId;
      public URI sourceStorageUri;
      public URI targetLibraryId;
      public URI targetStorageUri;
   }

   /**
    * Creates a top-level directory on the datastore and returns its id.
    */
   private String createTopLevelDirectory(VcVimHandle vimHandle, ManagedObjectReference dsRef,
         String directoryName) {
      // The id returned is the last segment of the path that CreateDirectory returns: "a/b/xyz"
      // gives "xyz". If the directory already exists, the file name carried by FileAlreadyExists
      // serves as the id. Any other failure becomes InternalServerError, whose message path is
      // resolved through one more VC call.
      DatastoreNamespaceManager datastoreNamespaceManager =
            vimHandle.getServiceStubFactory().getDatastoreNamespaceManager();

      String directoryId = null;
      try {
         String directoryPath = datastoreNamespaceManager.CreateDirectory(dsRef, directoryName, null);
         logger.debug("Created top-level directory {} on datastore {}: {}", directoryName, dsRef,
               directoryPath);
         directoryId = directoryPath.substring(directoryPath.lastIndexOf('/') + 1);
      } catch (FileAlreadyExists e) {
         logger.trace("Top-level directory {} already exists: {}", directoryName, e.getFile());
         directoryId = e.getFile();
      } catch (Exception e) {
         logger.error("Failed to call datastoreNamespaceManager.CreateDirectory(ds={}, dir={})",
               dsRef, directoryName, e);
         throw VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.fail_to_create_directory,
               generateDatastoreFolderPath(vimHandle.getServerGuid(), dsRef, directoryName));
      }
      return directoryId;
   }

   /*
    * Methods for supporting JSON Persistence
    */
   @Override
   public boolean jsonPersistenceSupported() {
      // Always true. JSON files are supported through write, read and the file-level delete; move
      // rejects the request.
      return true;
   }

   @Override
   public Future<Void> write(URI storageUri, URI libraryId, URI libraryItemId, final byte[] data,
         final String fileName) {
      final TransferEndpoint transferEndPoint =
            getUploadEndpoint(storageUri, libraryId, libraryItemId, fileName);

      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            try {
               logger.debug("Writing library file {} with data size {} in bytes to datastore.",
                     fileName, data.length);
               uploadFileContent(transferEndPoint, fileName, data);
               return null;
            } catch (IOException ie) {
               logger.error("Upload interrupted for file {}.", fileName);
               throw new ContentLibraryException(ie);
            }
         }
      };
      return executorService.submit(task);
   }

   /**
    * Reads content of a file and returns the byte array.
    */
   @Override
   public Future<byte[]> read(URI libraryId, String fullFilePath) {
      // The full path is used as the transfer source exactly as given. The text after the last "/"
      // names the transfer item; for "[ds1] /contentlib-L/lib.json" that is "lib.json".
      final TransferEndpoint transferEndPoint = getDownloadEndpoint(fullFilePath);
      String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
      return getFileContent(transferEndPoint, fileName);
   }

   /**
    * Creates a session that moves the file from the datastore to an HTTP-served endpoint, and does
    * so on the caller's thread. If the single item is already in a terminal state, the read fails
    * right away. Otherwise the task streams the bytes from the item's transfer URI.
    */
   private Future<byte[]> getFileContent(TransferEndpoint transferEndPoint, final String fileName) {
      TransferItem item = new TransferItem();
      item.setSource(transferEndPoint);
      item.setTargets(Collections.singletonList(TransferUtils.getHttpServedEndpoint()));
      item.setType(ItemType.FILE);
      item.setName(fileName);
      final URI transferSessionId =
            URI.create(transferService.createSession(UUID.randomUUID().toString(),
                  Collections.singletonList(item), VapiUtils.getInvocationConfigForOpId()));

      List<TransferItemState> transferStates =
            transferService.getItemStates(transferSessionId.toString());
      assert transferStates.size() == 1;

      TransferItemState transferState = transferStates.get(0);
      if (TransferUtils.isTerminalStatus(transferState.getStatus())) {
         // transfer failed
         throw new ContentLibraryException("Error reading transfer item state. "
               + "Failed to read file " + fileName);
      }
      // Get URI for reading from the HTTP served endpoint
      final URI transferUri = transferState.getTransferUri();

      Callable<byte[]> task = new Callable<byte[]>() {
         @Override
         public byte[] call() throws Exception {
            logger.debug("Starting to read file: {} with transferSession: {}", transferUri,
                  transferSessionId);
            return readBytesFromUri(transferUri, transferSessionId);
         }
      };
      return executorService.submit(task);
   }

   @SneakyThrows
   private byte[] readBytesFromUri(final URI transferItemUri, URI transferSessionId) {
      byte[] b = null;
      try (HttpInputStream inStream = new HttpInputStream(httpClientFactory.getHttpClientWithClsDefaults(),
            transferSessionCleaner, transferItemUri, transferSessionId)) {
         b = IOUtils.toByteArray(inStream);
      } catch (IOException e) {
         logger.error("Error reading file {} via transfer session {}.", transferItemUri,
               transferSessionId, e);
         throw new ContentLibraryException(e);
      }
      logger.debug("Finished reading file: {} with transferSession: {}", transferItemUri,
            transferSessionId);
      return b;
   }


   /**
    * The Unsupported error is thrown by the call itself; no Future is ever returned.
    */
   @Override
   public Future<Void> move(URI libraryId, URI storageUri, String sourceFilePath,
         String destFilePath) {
     // Moving files is not supported on datastore storage backings.
     throw VapiErrorBuilder.build(Unsupported.class,
        MessageKeys.library_json_persistence_unsupported_on_storage_backing, storageUri);
   }

   @Override
   public Future<Void> delete(final URI libraryId, final URI storageUri,
         final String fileName, final boolean recursively) {
      final String vcServerGuid = getVcServerGuid(storageUri);
      Callable<Void> task = new Callable<Void>() {

         @Override
         public Void call() throws Exception {
            final ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);
            vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<Void>() {
               @Override
               public Void call(String serverGuid) throws Exception {
                  if (recursively) {
                     List<String> fullFilePaths =
                        searchFilesInDatastore(serverGuid, libraryId, dsMoref, fileName);
                     deleteFiles(serverGuid, fullFilePaths, dsMoref);
                  } else {
                     deleteFileOnDatastoreCall(serverGuid, storageUri, libraryId, null, vcServerGuid,
                        dsMoref, fileName);
                  }
                  return null;
               }
            });
            return null;
         }
      };
      return executorService.submit(task);
   }

   @Override
   public StorageCapabilities getStorageCapabilities() {
      // Returns the shared static instance, so callers must not modify it.
      return CAPABILITIES;
   }

   /**
    * Upload file content to endpoint provided by transfer service.
    */
   private void uploadFileContent(TransferEndpoint transferEndPoint, String fileName,
         byte[] fileContent) throws IOException {

      List<TransferItem> items = new ArrayList<TransferItem>();
      TransferItem item = new TransferItem();
      item.setSource(TransferUtils.getHttpServedEndpoint());
      item.setType(TransferUtils.getTransferItemType(fileName));
      item.setName(fileName);
      item.setTargets(Collections.singletonList(transferEndPoint));
      items.add(item);

      logger.debug("Preparing transfer item for file {} with type {}", fileName, item.getType());

      URI transferSessionId = null;
      try {
         transferSessionId =
               URI.create(transferService.createSession(UUID.randomUUID().toString(), items,
                     VapiUtils.getInvocationConfigForOpId()));

         logger.debug("created transfer session {} for file transfer uri {}", transferSessionId,
               transferEndPoint.getUri());

         List<TransferItemState> transferStates =
               transferService.getItemStates(transferSessionId.toString());

         // The session may no longer be known to the transfer service; skip the upload then.
         if (transferStates == null) {
            logger
                  .error(
                        "transfer service returned null for a session freshly created (session {}) failing rewrite file in DatastoreFileOutputStream",
                        transferSessionId);
            return;
         }

         // A session is created with exactly one item; when assertions are disabled, only the
         // first state is used.
         assert transferStates.size() == 1;

         TransferItemState transferState = transferStates.get(0);

         // Get URI for writing to Target Endpoint as specified by the user.
         URI transferUri = transferState.getTransferUri();
         // Must happen before monitoring: the transfer cannot complete until the HTTP source has
         // received the bytes.
         upload(fileContent, transferUri.toString());

         TransferFuture future = transferMonitor.monitor(transferSessionId);
         try {
            future.get();
         } catch (ExecutionException e) {
            logger.error("Error transferring file {} to datastore in transfer session {}",
                  fileName, transferSessionId, e.getCause());
            throw new ContentLibraryException(e.getCause());
         } catch (InterruptedException e) {
            logger.error("Interrupted when transferring file {} to datastore in transfer session {}",
                  fileName, transferSessionId, e.getCause());
            throw new ContentLibraryException(e);
         }
      } finally {
         if (transferSessionId != null) {
            transferSessionCleaner.releaseSession(transferSessionId);
         }
      }
   }

   /**
    * Each attempt uses a new HttpPut. A 503 is retried after a sleep, until the attempt counter
    * reaches the configured maximum. With a maximum of 2, responses 503, 503, 503 give counter
    * checks 0, 1 and 2, so the third 503 fails, after three requests in all. Only 200 counts as
    * success. Every failure, including a non-200 status, the retry limit and an interrupted sleep,
    * is rethrown as IOException "Failed to upload!".
    */
   private void upload(byte[] fileContent, String url) throws IOException {
      // retry upload if the http response is 503, service unavailable.
      int maxReuploadAttempts =
            configurationService.getInt(MAX_REUPLOAD_ATTEMPTS, DEFAULT_MAX_REUPLOAD_ATTEMPTS);
      int maxReuploadInterval =
            configurationService.getInt(MAX_REUPLOAD_INTERVAL, DEFAULT_MAX_REUPLOAD_INTERVAL);

      HttpPut httpPut = null;
      boolean uploadSuccess = false;
      int retryCount = 0;
      while (true) {
         try {
            httpPut = new HttpPut(url);
            ByteArrayEntity inputStreamRequestEntity = new ByteArrayEntity(fileContent);
            httpPut.setEntity(inputStreamRequestEntity);
            HttpResponse httpResponse = TransferUtils.executeRequest(httpClientFactory.getHttpClientWithClsDefaults(), httpPut);
            if (httpResponse.getStatusLine().getStatusCode() == 503) {
               String statusMessage = httpResponse.getStatusLine().getReasonPhrase();
               String serverMessage =
                     new StringBuilder().append("Got response code: ")
                           .append(httpResponse.getStatusLine().getStatusCode())
                           .append(" with reason phrase: ")
                           .append(StringUtils.isEmpty(statusMessage) ? "Server is busy" : statusMessage)
                           .toString();

               // The post-increment compares the old count, so the number of requests is one more
               // than maxReuploadAttempts before this throws.
               if (retryCount++ == maxReuploadAttempts) {
                  String errorMessage =
                        serverMessage + " Have tried reupload for " + maxReuploadAttempts
                              + " times.";
                  logger.error(errorMessage);
                  throw new ContentLibraryException(errorMessage);
               }

               logger.warn("{}, cannot transfer content for {}, {} re-upload attempt(s).",
                     serverMessage, url, retryCount);
               Thread.sleep(maxReuploadInterval);
               continue;
            }

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
               logger.error(
                     "Invalid http response code {} from uploading url {}, status code {} is expected",
                     httpResponse.getStatusLine().getStatusCode(), url, HttpStatus.SC_OK);
               throw new ContentLibraryException();
            }

            uploadSuccess = true;
            logger.debug("Uploaded file content to {}", url);
            break;
         } catch (Exception e) {
            logger.error("Error uploading file {}", url, e);
            throw new IOException("Failed to upload!", e);
         } finally {
            // abort the request unless the upload succeeded
            if (!uploadSuccess && httpPut != null) {
               // Aborting releases the connection of a failed or retried request. After a success
               // the flag stays true, so the completed request is left alone.
               httpPut.abort();
            }
         }
      }
   }

   @Override
   public URI getStorageRoot(URI storageUri) {

      final String vcServerGuid = getVcServerGuid(storageUri);
      try {
         return vcCallProxy.invokeVcCall(vcServerGuid, new VcCallable<URI>() {
           @Override
           @SneakyThrows
           public URI call(String serverGuid) {
              try (VcVimHandle vimHandle = vcConnectionManager.createVcVimHandle(serverGuid)) {
                ManagedObjectReference dsMoref = getDatastoreMoref(storageUri);
                Datastore datastore = vimHandle.getInventory().getDatastore(dsMoref);
                if (datastore == null) {
                  logger.error("Unable to find datastore {} in inventory", dsMoref);
                  throw new NotFound();
                }

                String dsUrl = datastore.getSummary().getUrl();
                if (StringUtils.isEmpty(dsUrl)) {
                  logger.error("Unable to obtain url of datastore {}", datastore);
                  throw new ContentLibraryException("Unable to obtain url of datastore: " + datastore);
                }

                return URI.create(dsUrl);
              }
           }
         });
      } catch (VcentersInaccessibleException vie) {
         logger.error("Storage backing {} is inaccessible, reason: {}", storageUri, vie.getMessage());
         throw new StorageBackingInaccessibleException(storageUri);
      } catch (Exception e) {
         throw Throwables.propagate(e);
      }
   }

   @Override
   public URI getLibraryFolderUri(URI storageUri, URI libraryId) {
      URI storageRoot = getStorageRoot(storageUri);
      // The leading "/" is stripped and a trailing "/" added, so URI.resolve treats the value as
      // relative. A root of "X/vol/" gives "X/vol/contentlib-L/". If the root lacks a trailing
      // slash, "X/vol" gives "X/contentlib-L/", because resolve replaces the last segment.
      String libraryFolderPath =
            generateLibraryFolderPath(libraryId).substring(1) + SEPARATOR;
      return storageRoot.resolve(libraryFolderPath);
   }

   @Override
   public URI getItemFolderUri(URI storageUri, URI libraryId, URI itemId) {
      URI storageRoot = getStorageRoot(storageUri);
      // Same resolution rule as getLibraryFolderUri, with the item folder added. A root of
      // "X/vol/" gives "X/vol/contentlib-L/I/".
      String itemFolderPath =
            generateLibraryItemFolderPath(libraryId, itemId).substring(1) + SEPARATOR;
      return storageRoot.resolve(itemFolderPath);
   }
}

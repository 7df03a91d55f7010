/*
 * Maps content-library storage onto a local directory tree: a storage URI names a root folder,
 * each library is a subfolder named by the string ClsIdUtils.toUuidStr gives for its id, and each
 * item is a subfolder of that. Public methods first run the checks they can make at once and throw
 * straight away, then hand the disk work to an injected executor and return its Future, so I/O
 * failures surface only when the caller calls get. Every path is built by the private path
 * helpers, and resolveWithin rejects names that resolve outside a base folder. Bean startup
 * registers the instance with the storage provider under the file scheme. Callers must create a
 * library before its items, and an item folder before they upload, write or list its files.
 */
package com.vmware.cl.plugins.fs;

import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.cl.storage.StoragePlugin;
import com.vmware.cl.storage.StorageProvider;
import com.vmware.cl.storage.exceptions.FileOperationException;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This plugin uses the directory layout of content library to implement storage
 * plug-in methods.
 */
@Service("fileStoragePlugin")
public class FileStoragePlugin implements StoragePlugin {

   private static final Logger logger = LoggerFactory
         .getLogger(FileStoragePlugin.class);
   /**
    * Scheme under which register() offers this plugin to the storage provider; every storage URI
    * handled here is turned into a path with Paths.get, which works on file URIs.
    */
   private static final String SUPPORTED_SCHEME = "file";
   /**
    * Shared by every call to getStorageCapabilities, which returns this same object; the static
    * block below sets its flag once at class load, before any instance can hand it out.
    */
   private static final StorageCapabilities CAPABILITIES = new StorageCapabilities();


   @Autowired
   private StorageProvider storageProvider;

   /**
    * Runs every create, delete, copy, read, write and move task, and each of those methods returns
    * the Future from submit on this pool.
    */
   @Autowired
   @Qualifier("storagePluginThreadPoolExecutor")
   private ExecutorService executorService;

   /**
    * Used only by listLibraryContent and listItemContent.
    */
   @Autowired
   @Qualifier("restoreThreadPoolExecutor")
   private ExecutorService restoreExecutorService;
   static {
      CAPABILITIES.setDiskPreserved(true);
   }

   /**
    * Runs once after Spring has injected the fields, so storageProvider is already set when this
    * bean registers itself for the file scheme.
    */
   @PostConstruct
   public void register() {
      storageProvider.register(this, SUPPORTED_SCHEME);
   }

   /**
    * Returns the file's location as a file URI under the item folder. The item folder must already
    * exist and is checked here at once, but the file need not exist, since an upload will create
    * it there. A name such as "/disk.vmdk" loses its leading separators and becomes
    * <item>/disk.vmdk, while "../x" is rejected with IllegalArgumentException by resolveWithin.
    */
   @Override
   public TransferEndpoint getUploadEndpoint(URI storageUri, URI libraryId,
         URI libraryItemId, String fileName) {

      // Item directory should be already created.
      Path libraryItemPath = getLibraryItemPath(storageUri, libraryId, libraryItemId);
      if (!Files.exists(libraryItemPath)) {
         throw new ItemBackingNotFoundException(libraryItemId, storageUri);
      }

      TransferEndpoint endpoint = new TransferEndpoint();
      endpoint.setUri(getFilePath(storageUri, libraryId, libraryItemId,
            fileName).toUri());
      return endpoint;
   }

   /**
    * A download gets the very same location and the same item-folder check as an upload.
    */
   @Override
   public TransferEndpoint getDownloadEndpoint(URI storageUri, URI libraryId,
         URI libraryItemId, String fileName) {
      return getUploadEndpoint(storageUri, libraryId, libraryItemId, fileName);
   }


   /**
    * Deletes a whole library folder with everything in it. Only the library folder's existence is
    * checked here, and a missing one is reported as a missing storage backing; the recursive
    * removal runs later on the pool.
    */
   @Override
   public Future<Void> delete(URI storageUri, URI libraryId) {

      Path libraryPath = getLibraryPath(storageUri, libraryId);
      if (!Files.exists(libraryPath)) {
         throw new StorageBackingNotFoundException(storageUri);
      }

      return scheduleForDeletion(libraryPath);
   }

   @Override
   public Future<Void> create(URI storageUri, URI libraryId) {

       Path storagePath;
      // Paths.get rejects a URI whose path text is not valid on this platform, and that failure is
      // turned into an InvalidArgument naming the storage and the library.
      try {
         storagePath = Paths.get(storageUri);
      } catch (InvalidPathException e) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_invalid_path,
                 new Object[]{storageUri, libraryId, e.getLocalizedMessage()});
      }

      // The storage root must exist, because createDirectory makes only the last level and never
      // creates missing parents.
      if (!Files.exists(storagePath)) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_does_not_exist,
                  new Object[]{storageUri, libraryId.toString()});
      }

      final Path libraryPath = getLibraryPath(storageUri, libraryId);
      logger.debug("Creating library directory {} ...", libraryPath);

      /*
       * Disk operations are async and file permissions can be wrong. Therefore they are caught when
       * the actual scheduling happens,
       */
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            logger.trace("Start creating Library directory {}....", libraryPath);

            // createDirectory also fails when the library folder already exists, with
            // FileAlreadyExistsException, which is an IOException, so a second create for the same
            // library ends in fail_to_create_directory. AccessDeniedException is caught first
            // because it is a subclass of IOException and gets its own message.
            try {
               Files.createDirectory(libraryPath);
            } catch (AccessDeniedException e) {
               logger.error("Access denied when creating directory {} for library", libraryPath, e);
               throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_no_write_access,
                       new Object[]{libraryPath, libraryId});
            } catch (IOException | SecurityException e) {
               logger.error("Unable to create directory {} for library", libraryPath, e );
               throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.fail_to_create_directory,
                       new Object[]{libraryPath});
            }
            logger.debug("Library directory {} is created successfully.", libraryPath);
            return null; // caller expects a Void type but null is the way to return success in a void function
         }
      };

      // Errors thrown inside the task reach the caller only as an ExecutionException from
      // Future.get.
      return executorService.submit(task);
   }

   /**
    * Creates an item folder inside an existing library folder. The storage root is checked now,
    * but the library folder only when the task runs. So if this task runs before a pending
    * library-create task for the same library, it fails with LibraryBackingNotFoundException.
    */
   @Override
    public Future<Void> create(URI storageUri, final URI libraryId, final URI libraryItemId) {

        // Unlike create for a library, an invalid path here is not caught, so an
        // InvalidPathException is thrown straight to the caller.
        final Path storagePath = Paths.get(storageUri);
        // The root folder should already exist.
        if (!Files.exists(storagePath)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.library_content_path_does_not_exist,
                    new Object[] { libraryId.toString() });
        }

        final Path libraryItemPath = getLibraryItemPath(storageUri, libraryId, libraryItemId);

        Callable<Void> createTask = new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                logger.trace("Start creating Library item directory {}....", libraryItemPath);
                Path libraryPath = getLibraryPath(storageUri, libraryId);
                if (!Files.exists(libraryPath)) {
                    logger.error("Could not find the folder associated with library {} on storage backing {}. Path: {}",
                            libraryId, storageUri, libraryPath);
                    throw new LibraryBackingNotFoundException(libraryId, storageUri);
                }

                try {
                    // As with libraries, an item folder that already exists makes this fail with
                    // fail_to_create_directory.
                    Files.createDirectory(libraryItemPath);
                } catch (AccessDeniedException e) {
                    logger.error("Access denied when creating directory {} for library", storagePath, e);
                    throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_no_write_access,
                            new Object[] { storagePath, libraryId });

                } catch (IOException | SecurityException e) {
                    logger.error("Unable to create directory for library item", e );
                    throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.fail_to_create_directory,
                            new Object[] { libraryItemPath });
                }
                logger.debug("Library item directory {} is created successfully.", libraryItemPath);
                return null; // caller expects a Void type but null is the way to return success in a void function
            }
        };
        return executorService.submit(createTask);
    }

   /**
    * Checks only the storage root. If the item folder is already gone, deleteDirectory logs a
    * warning and the task completes normally, so a repeated delete succeeds.
    */
   @Override
   public Future<Void> delete(URI storageUri, URI libraryId,
                       URI libraryItemId) {

      Path storagePath = Paths.get(storageUri);
      if (!Files.exists(storagePath)) {
         throw new StorageBackingNotFoundException(storageUri);
      }

      Path libraryItemPath = getLibraryItemPath(storageUri, libraryId,
                                          libraryItemId);

      return scheduleForDeletion(libraryItemPath);
   }

   /**
    * Wraps deleteDirectory in a task; a FileOperationException thrown by it becomes the Future's
    * failure.
    */
   private Future<Void> scheduleForDeletion(final Path path) {

      Callable<Void> deleteTask = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            logger.debug("Deleting path: {}", path.toString());
            deleteDirectory(path);
            logger.debug("Deleted path: {}", path.toString());
            return null;
         }
      };

      return executorService.submit(deleteTask);
   }

   /**
    * All names are resolved and checked before any task is submitted, so one name that escapes the
    * item folder throws IllegalArgumentException and nothing is deleted. Each file then gets its
    * own task, keyed by its last name element: "a/x.bin" and "b/x.bin" share the key "x.bin", and
    * only the later Future stays in the map.
    */
   @Override
   public Map<String, Future<?>> deleteFiles(URI storageUri, URI libraryId,
         URI libraryItemId, List<String> fileNames) {
      Path storageBacking = Paths.get(storageUri);
      if (!Files.exists(storageBacking)) {
         throw new StorageBackingNotFoundException(storageUri);
      }

      List<Path> filePaths = getFilePaths(storageUri, libraryId, libraryItemId,
            fileNames);

      Map<String, Future<?>> futureMap = new HashMap<String, Future<?>>();

      for (final Path filePath : filePaths) {

         Callable<Boolean> task = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
               logger.debug("Deleting file: {}", filePath.toString());
               try {
                  // A file that is already missing counts as deleted, and the task still returns
                  // true.
                  Files.deleteIfExists(filePath);
               } catch (IOException e) {
                  logger.error("Delete file {} failed.", filePath);
                  throw new FileOperationException(e);
               }
               return true;
            }
         };

         Future<Boolean> future = executorService.submit(task);
         futureMap.put(filePath.getFileName().toString(), future);
      }
      return futureMap;
   }

   @Override
   public URI getLibraryFolderUri(URI storageUri, URI libraryId) {

      // Gives <storage>/<library> as a URI without checking that the folder exists;
      // getItemFolderUri below does the same one level deeper.
      return getLibraryPath(storageUri, libraryId).toUri();
   }

   @Override
   public URI getItemFolderUri(URI storageUri, URI libraryId,
         URI libraryItemId) {
      return getLibraryItemPath(storageUri, libraryId, libraryItemId).toUri();
   }

   /**
    * Joins the name to the item folder without stripping leading separators, unlike getFilePath.
    * So "/x" resolves to the absolute path /x and is rejected, rather than being placed in the
    * folder.
    */
   @Override
   public URI getFileUri(URI storageUri, URI libraryId, URI libraryItemId,
         String fileName) {
      Path libItemPath = getLibraryItemPath(storageUri, libraryId,
            libraryItemId);

      return resolveWithin(libItemPath, fileName).toUri();
   }

   /**
    * Removes a directory tree with Commons IO. For a path that is a plain file, or that does not
    * exist at all, File.isDirectory is false, so the method logs a warning and returns without
    * error.
    */
   private void deleteDirectory(Path path) {
      try {
         File file = new File(path.toString());
         if (!file.isDirectory()) {
            logger.warn(
                  "Provided path was a path to a file, not directory. Ignoring deletion.");
            return;
         }

         FileUtils.deleteDirectory(file);
      } catch (IOException e) {
         logger.error("Error while deleting directory at path {}.", path);
         throw new FileOperationException(e);
      }
   }

   /**
    * Builds the paths in input order; the first name that fails resolveWithin aborts the whole
    * list.
    */
   private List<Path> getFilePaths(URI storageUri, URI libraryId,
         URI libraryItemId, List<String> fileNames) {
      List<Path> filePaths = new ArrayList<>();
      for (String fileName : fileNames) {
         filePaths
               .add(getFilePath(storageUri, libraryId, libraryItemId, fileName));
      }
      return filePaths;
   }

   /**
    * Builds <storage>/<library>/<item>. Paths.get of a file URI gives an absolute path, and
    * resolving an absolute path against anything returns that path, so
    * storagePath.resolve(storagePath) is storagePath itself.
    */
   private Path getLibraryItemPath(URI storageUri, URI libraryId,
         URI libraryItemId) {
      Path storagePath = Paths.get(storageUri);
      String itemUUID = ClsIdUtils.toUuidStr(libraryItemId);
      String libraryUUID = ClsIdUtils.toUuidStr(libraryId);
      return storagePath.resolve(storagePath).resolve(libraryUUID)
            .resolve(itemUUID);
   }

   /**
    * Same construction as getLibraryItemPath, stopping at the library level.
    */
   private Path getLibraryPath(URI storageURI, URI libraryId) {
      Path storagePath = Paths.get(storageURI);
      String libraryUUID = ClsIdUtils.toUuidStr(libraryId);
      return storagePath.resolve(storagePath).resolve(libraryUUID);
   }

   /**
    * Strips every leading separator first, so "//a.ovf" becomes "a.ovf" and lands inside the item
    * folder. The separator is the default file system's, so on Windows only backslashes are
    * stripped here.
    */
   private Path getFilePath(URI storageUri, URI libraryId,
         URI libraryItemId, String fileName) {
      Path itemPath = getLibraryItemPath(storageUri, libraryId, libraryItemId);
      String separator = FileSystems.getDefault().getSeparator();
      while (fileName.startsWith(separator)) {
         fileName = fileName.substring(1);
      }

      return resolveWithin(itemPath, fileName);
   }

   /**
    * Keeps a name inside base. Both paths are normalized so that ".." segments are folded before
    * the check, and startsWith compares whole name elements, not text. With base /s/L, "i/../f"
    * gives /s/L/f and passes, "../M/f" gives /s/M/f and fails, and /s/L2/f would fail too,
    * although its text begins with /s/L.
    */
   private static Path resolveWithin(Path base, String fileName) {
      Path normalizedBase = base.normalize();
      Path resolved = normalizedBase.resolve(fileName).normalize();
      if (!resolved.startsWith(normalizedBase)) {
         throw new IllegalArgumentException("File name " + fileName + " is outside of folder " + base);
      }
      return resolved;
   }

    /**
     * Submits one copy per entry of srcfileHrefMap, keyed by the same file name, which is also the
     * file's name in the destination item folder. A missing source throws before its own task is
     * created; copies already submitted for earlier entries keep running, but their Futures are
     * not returned.
     */
    @Override
    public Map<String, Future<?>> copyLibraryItemFiles(final URI srcStorageUri,
            final URI srcLibraryId, final Map<String, URI> srcfileHrefMap, final URI destStorageUri,
            final URI destlibraryId, final URI destLibItemId) {
        Map<String, Future<?>> futureMap = new HashMap<String, Future<?>>();
        for (String fileName : srcfileHrefMap.keySet()) {

            Future<Void> future = copyLibraryItemFile(fileName, srcfileHrefMap.get(fileName), destStorageUri, destlibraryId,
                    destLibItemId);
            futureMap.put(fileName, future);
        }
        return futureMap;
    }

    /**
     * The source is an absolute file URI used as given. The destination goes through getFileUri,
     * so a name that escapes the item folder fails here at once with IllegalArgumentException.
     */
    private Future<Void> copyLibraryItemFile(String fileName, URI srcFileHref, URI destStorageUri, URI destlibraryId,
            URI destLibItemId) {
        final Path srcFilePath = Paths.get(srcFileHref);
        if (!Files.exists(srcFilePath)) {
            String errorMessage = srcFileHref.toString() + " doesn't exist.";
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                    MessageKeys.cannot_copy_library_item_files, new Object[] { errorMessage });
        }

        final Path destFilePath = Paths.get(getFileUri(destStorageUri, destlibraryId, destLibItemId, fileName));
        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() {
                // The flag, rather than the catch alone, makes the cleanup also run for unchecked
                // exceptions. The exception still reaches the Future after the target path is
                // removed, unless that path already existed before the copy.
                boolean failed = true;
                try {
                    // Files.copy without options refuses an existing target with
                    // FileAlreadyExistsException and copies no file attributes.
                    Files.copy(srcFilePath, destFilePath);
                    failed = false;
                } catch (IOException e) {
                    if (e instanceof FileAlreadyExistsException) {
                        failed = false;
                    }
                    logger.error("file copy from {} to {} failed: {}", srcFilePath, destFilePath, e);
                    throw new ContentLibraryException(e);
                } finally {
                    if (failed) {
                        logger.warn("File copy failed, delete target file {} silently.", destFilePath);
                        deleteFileQuietly(destFilePath);
                    }
                }
                return null; // caller expects a Void type but null is the way to return success in a void function
            }
        };
        return executorService.submit(task);
    }

    /**
     * Catches IOException and only logs it, so the exception from the copy stays the one the
     * Future reports.
     */
    private void deleteFileQuietly(Path path) {
        try {
            if (!Files.exists(path)) {
                return;
            }
            Files.deleteIfExists(path);
        } catch (IOException e) {
            logger.error("Failed to clean up file: {}", path, e);
        }
    }

    @Override
    public boolean canCopy(URI srcStorageUri, URI destStorageUri) {
        // Files can always be copied directly between folders of this plugin.
        return true;
    }

    @Override
    public boolean jsonPersistenceSupported() {
        return true;
    }

    /**
     * Writes a whole byte array to a file in the library folder, or in the item folder when
     * libraryItemId is non-null. Both folders are checked now, and the name must stay inside
     * whichever folder is used. Files.write with no options creates the file or truncates an
     * existing one, so writing to an existing name replaces its content.
     */
    @Override
    public Future<Void> write(URI storageUri, URI libraryId, URI libraryItemId, final byte[] data,
            final String fileName) {
        // Check if the library folder exists.
        Path libraryPath = getLibraryPath(storageUri, libraryId);
        if (!Files.exists(libraryPath)) {
            logger.error("Could not find the folder associated with library {} on storage backing {}. Path: {}",
                         libraryId, storageUri, libraryPath);
            throw new LibraryBackingNotFoundException(libraryId, storageUri);
        }

        Path parentPath = libraryPath;
        if (libraryItemId != null) {
            // writing to library item
            String itemUUID = ClsIdUtils.toUuidStr(libraryItemId);
            parentPath = libraryPath.resolve(itemUUID);
            if (!Files.exists(parentPath)) {
                logger.error(
                        "Could not find the folder associated with library item {} in library {} on storage backing {}. Path: {}",
                        libraryItemId, libraryId, storageUri, parentPath);
                throw new ItemBackingNotFoundException(libraryItemId, storageUri);
            }
        }

        final Path libraryFilePath = resolveWithin(parentPath, fileName);

        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    logger.debug("Writing library file {} with data size {} in bytes...", libraryFilePath, data.length);
                    Files.write(libraryFilePath, data);
                } catch (IOException | SecurityException e) {
                    logger.error("Unable to write file {} for library {} on backing {}", libraryFilePath, libraryId,
                            storageUri, e);
                    // The original IOException or SecurityException is rethrown unwrapped, unlike
                    // read and move, which wrap theirs in ContentLibraryException.
                    throw e;
                }
                logger.debug("Library file {} is written successfully.", libraryFilePath);
                return null;
            }
        };
        return executorService.submit(task);
    }

    @Override
    public Future<byte[]> read(URI libraryId, String fullFilePath) {

        final Path libraryFilePath = Paths.get(URI.create(fullFilePath));

        Callable<byte[]> task = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                try {
                    logger.debug("Reading library file {} ...", libraryFilePath);
                    return Files.readAllBytes(libraryFilePath);
                } catch (IOException | SecurityException e) {
                    logger.error("Unable to read file {} for library {} ", libraryFilePath, libraryId, e);
                    throw new ContentLibraryException(e);
                }
            }
        };
        return executorService.submit(task);
    }

    /**
     * Moves a file between two paths relative to the storage root, each kept within it by
     * resolveWithin. With ATOMIC_MOVE the JDK ignores the other options, and whether an existing
     * target is replaced depends on the file system. Where the move cannot be atomic, as across
     * file stores, it fails with AtomicMoveNotSupportedException, wrapped in
     * ContentLibraryException.
     */
    @Override
    public Future<Void> move(URI libraryId, URI storageUri, final String sourceFilePath, final String destFilePath) {
        // The storage root should already exist.
        final Path storagePath = Paths.get(storageUri);
        if (!Files.exists(storagePath)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.library_content_path_does_not_exist,
                    new Object[]{libraryId.toString()});
        }

        final Path librarySrcFilePath = resolveWithin(storagePath, sourceFilePath);
        final Path libraryDestFilePath = resolveWithin(storagePath, destFilePath);

        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    logger.debug("Moving library file from {} to {} ...", librarySrcFilePath, libraryDestFilePath);
                    Files.move(librarySrcFilePath, libraryDestFilePath, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException | SecurityException e) {
                    logger.error("Unable to move file {} for library {} on backing {}", librarySrcFilePath, libraryId,
                            storageUri, e);
                    throw new ContentLibraryException(e);
                }
                logger.debug("Library file {} is moved to {} successfully.", librarySrcFilePath, libraryDestFilePath);
                return null;
            }
        };
        return executorService.submit(task);
    }

    /**
     * Deletes inside a library folder. With recursively false, fileName is a path under the
     * library folder and only that entry goes; if it is a non-empty directory, deleteIfExists
     * throws DirectoryNotEmptyException. With recursively true, every file anywhere under the
     * library whose name equals fileName is removed.
     */
    @Override
    public Future<Void> delete(URI libraryId, URI storageUri, String fileName, boolean recursively) {

       Path libraryPath = getLibraryPath(storageUri, libraryId);
      // A missing library folder is an InvalidArgument here, not the
      // LibraryBackingNotFoundException that write throws.
      if (!Files.exists(libraryPath)) {
           throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.library_content_path_does_not_exist,
                  new Object[]{libraryId.toString()});
       }

      if (recursively) {
         // Recursively delete a file
         return scheduleForDeletion(libraryPath, fileName);
      }

      // Delete a single file
      final Path libraryFilePath = resolveWithin(libraryPath, fileName);

        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                logger.debug("Deleting library file: {}", libraryFilePath);
                try {
                    Files.deleteIfExists(libraryFilePath);
                } catch (IOException e) {
                    logger.error("Delete file {} failed.", libraryFilePath, e);
                    throw e;
                }
                return null;
            }
        };
        return executorService.submit(task);
    }


    /**
     * Like the one-argument overload, except that the task deletes matching files instead of the
     * whole tree.
     */
    private Future<Void> scheduleForDeletion(final Path path, final String fileName) {

      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
             logger.debug("Deleting file {} in folder {}", fileName, path.toString());
             deleteRecursively(path, fileName);
             return null;
           }
       };

       return executorService.submit(task);
    }

    /**
     * Returns quietly if the folder is gone. Only visitFile deletes, so directories stay even when
     * they are left empty. Path.endsWith compares name elements: with fileName "item.json", a file
     * item.json matches but myitem.json does not, and a fileName with a separator such as
     * "a/item.json" never matches a one-element file name.
     */
    private void deleteRecursively(Path path, final String fileName) {
        try {
            if (!Files.exists(path)) {
                return;
            }

            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    if (file.getFileName().endsWith(fileName)) {
                        Files.deleteIfExists(file);
                    }
                    // The walk goes on through the rest of this directory, including
                    // subdirectories not yet walked, and through the other directories.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Any I/O error, including one that SimpleFileVisitor rethrows for an entry it cannot
            // read, ends the walk; files deleted before that stay deleted.
            throw new ContentLibraryException(e);
        }
    }

    /**
     * Returns the shared static instance, so a caller that changes it changes it for every caller.
     */
    @Override
    public StorageCapabilities getStorageCapabilities() {
        return CAPABILITIES;
    }


    /**
     * In this layout the storage URI already names the root folder, so it is returned unchanged.
     */
    @Override
    public URI getStorageRoot(URI storageUri) {
        return storageUri;
    }

    /**
     * Lists the names of the library folder's entries, not their full paths, on the restore pool;
     * File.list returns them in no guaranteed order. The existence check runs inside the task, so
     * LibraryBackingNotFoundException reaches the caller wrapped in an ExecutionException from
     * get, not thrown by this method.
     */
    @Override
    public Future<List<String>> listLibraryContent(URI libraryId, URI storageUri) throws LibraryBackingNotFoundException {
        // The library root folder is checked when the task runs.
        final Path libraryFolderPath = getLibraryPath(storageUri, libraryId);
        final File libraryFolder = libraryFolderPath.toFile();

        Callable<List<String>> task = new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                if (!libraryFolder.exists()) {
                    logger.error("Could not find the folder associated with library {} on storage backing {}. Path: {}",
                            libraryId, storageUri, libraryFolder.getAbsolutePath());
                    throw new LibraryBackingNotFoundException(libraryId, storageUri);
                }

                // Copied into an ArrayList so the caller gets a list it can grow or shrink, which
                // the fixed-size Arrays.asList view would not allow.
                return new ArrayList<String>(Arrays.asList(libraryFolder.list()));
            }
        };
        return restoreExecutorService.submit(task);
    }

    /**
     * Same as listLibraryContent one level deeper, except that a missing item folder is logged
     * only at debug level before the exception is thrown.
     */
    @Override
    public Future<List<String>> listItemContent(URI libraryId, URI itemId, URI storageUri)
            throws ItemBackingNotFoundException {

        // Retrieve folder name using itemId.
        final Path itemFolderPath = getLibraryItemPath(storageUri, libraryId, itemId);

        final File itemFolder = itemFolderPath.toFile();

        Callable<List<String>> task = new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                if (!itemFolder.exists()) {
                    logger.debug(
                            "Could not find the folder associated with library item {} on storage backing {}. Path: {}.",
                            itemId, storageUri, itemFolder.getAbsolutePath());
                    throw new ItemBackingNotFoundException(itemId, storageUri);
                }
                return new ArrayList<String>(Arrays.asList(itemFolder.list()));
            }
        };
        return restoreExecutorService.submit(task);
    }
}

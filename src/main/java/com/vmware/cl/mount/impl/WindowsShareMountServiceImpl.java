/*
 * Mounts and unmounts Windows share storage for a library by running bash scripts found under
 * vcde.home, placing each mount point in a winmounts directory under vcde.cfg.dir. Each mount
 * directory is named from a prefix plus the library's UUID string. The public mount and umount
 * calls check and prepare their inputs on the caller's thread, then submit the script run to the
 * injected mount executor and return its Future. Script failures therefore surface when that
 * Future is read. Mounts are validated by the exit code and by the path the script prints.
 * Unmounting separates a busy target (exit code 16) from other failures. isManagedByCls and
 * isMounted rebuild the same directory name to recognise mounts made here.
 */
package com.vmware.cl.mount.impl;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.exception.DeviceIsBusyException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.SystemUtils;
import com.vmware.cl.utils.concurrent.DoneFuture;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.process.ScriptException;
import com.vmware.vcde.util.process.ScriptExecutionResult;
import com.vmware.vcde.util.process.ScriptExecutionUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Command line invoker of a Windows Share mount operation.
 * 
 * This depends on support/scripts/cls/windows-share-mount.sh and
 * support/scripts/cls/windows-share-umount.sh.
 */
@Service("winMountService")
public class WindowsShareMountServiceImpl
                            implements MountService {

   private static final Logger logger = LoggerFactory.getLogger(WindowsShareMountServiceImpl.class);
   
   /** Resource is busy ERROR code. */
   private static int EBUSY = 16;

   /** Mount root directory under vcde.cfg.dir. */
   private static final String WIN_MOUNT_ROOT = "winmounts/";
   
   // Prefix of a win mount point.
   private static final String LIBRARY_WIN_MOUNT_PREFIX = "library-win-mount-";

   /** Mount script path, relative to vcde.home. */
   private static final String CLS_WIN_MOUNT_SCRIPT_PATH 
                                 = "support/scripts/cls/windows-share-mount.sh";
   
   /** Start of error info. */
   private static final String WIN_MOUNT_ERROR_PREFIX 
                                 = "windows-share-mount-error:";
   
   /** Umount script path, relative to vcde.home. */
   private static final String CLS_WIN_UMOUNT_SCRIPT_PATH 
                                 = "support/scripts/cls/windows-share-umount.sh";
  
   /** Start of error info. */
   private static final String WIN_UMOUNT_ERROR_PREFIX 
                                 = "windows-share-umount-error:";

   /**
    * Unmounts with the default library prefix, so only directories named library-win-mount-<uuid>
    * are touched.
    */
   @Override
   public Future<Void> umount(URI libraryId, URI storageUri) {
      return umount(LIBRARY_WIN_MOUNT_PREFIX, libraryId, storageUri);
   }

   /**
    * Calls umount.
    *
    * @param mountPrefix
    *           prefix of the mount directory name.
    * @param libraryId
    *           library id.
    * @param storageUri
    *           mounted directory to unmount.
    * @return Future
    */
   @Override
   public Future<Void> umount(String mountPrefix, URI libraryId,
                              URI storageUri) {
      final Path winMountPath = Paths.get(storageUri);
      String mountPathName = winMountPath.getFileName().toString();

      // Only directories whose names carry this prefix are unmounted. Any other backing is left
      // alone and gets an already completed future, with no script run.
      if (!mountPathName.startsWith(mountPrefix)) {
         // We are not managing the mount for this file.
         logger.warn("Library {}: library backing {} is not "
                  + "a windows share mounted directory, ignoring umount.",
                  libraryId, mountPathName);
         return new DoneFuture<Void>();
      }

      // Final copy of the id for capture by the anonymous Callable below.
      final URI finalLibraryId = libraryId;
      Callable<Void> deleteTask = new Callable<Void>() {

         @Override
         public Void call() throws Exception {
            logger.debug("umounting path: {}", winMountPath.toString());
            deleteWindowsShareMount(finalLibraryId, winMountPath);
            logger.debug("Umounted path: {}", winMountPath.toString());
            return null;
         }
      };
      // The unmount runs on the mount thread pool. DeviceIsBusyException or InvalidArgument from
      // deleteWindowsShareMount reaches the caller only through Future.get.
      return executorService.submit(deleteTask);
   }
      
   /**
    * Runs the umount script through /bin/bash with the mount directory as its only argument, with
    * no timeout, unlike mount. Exit code 16 becomes DeviceIsBusyException so callers can retry.
    * Any other non-zero code becomes InvalidArgument.
    */
   @SuppressWarnings("unused")
   private Void deleteWindowsShareMount(URI libraryId, Path winMountPath) {
      String winUmountScriptPath = getWindowsShareUmountScriptPath();
      String libraryWinMountDir = winMountPath.toString();

      // Checked only when assertions are enabled; otherwise any path is passed to the script.
      assert libraryWinMountDir.contains(WIN_MOUNT_ROOT);

      ProcessBuilder processBuilder =
            new ProcessBuilder("/bin/bash", winUmountScriptPath, 
                               libraryWinMountDir);
      logger.debug("Library {}: unmounting windows share mount {}", 
                   libraryId, libraryWinMountDir);
      ScriptExecutionResult result = null;

      try {
         result = ScriptExecutionUtils.runScriptProcess("Library "
               + libraryId.toString(), processBuilder);
      } catch (ScriptException se) {
         // The cause's message is preferred because it usually holds the underlying process error.
         String errorMessage = se.getCause() != null ? se.getCause()
               .getLocalizedMessage() : se.getLocalizedMessage();
         logger.error(
               "Library {}: error executing umount script {}.",
               libraryId,
               winUmountScriptPath,
               se.getCause() != null ? se.getCause() : se);
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.windows_share_umount_error,
               libraryWinMountDir, libraryId, errorMessage);
      }

      assert (result != null);
      String output = result.getOutput();
      
      // EBUSY is checked before the generic non-zero branch; in the opposite order a busy target
      // would be reported as an ordinary umount error.
      if (result.getReturnCode() == EBUSY) {
         logger.warn("Library {}: return error {} when unmounting {}, " +
                  "target is busy.", libraryId, result.getReturnCode(),
                  libraryWinMountDir);
         throw new DeviceIsBusyException(libraryId, libraryWinMountDir,
                  result.getReturnCode(), output);
      }
      
      if (result.getReturnCode() != 0) {
         String winMountError = "Unknown windows share umount error.";
         // When the script prints the known prefix, only the text after it is reported, e.g.
         // "windows-share-umount-error:target not mounted" gives "target not mounted". Otherwise
         // the generic message stays.
         if (output != null && output.startsWith(WIN_UMOUNT_ERROR_PREFIX)) {
            winMountError = output.substring(WIN_UMOUNT_ERROR_PREFIX.length());
         }
         logger.error(
            "Library {}: returned error code {} when umounting " +
            "library windows share mount {}, error info: {}",
            libraryId,
            result.getReturnCode(),
            libraryWinMountDir,
            winMountError);
         
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.windows_share_umount_error,
               libraryWinMountDir, libraryId, winMountError);
      }
      
      return null;
   }

   /**
    * Mounts with the default library prefix, the same one umount, isManagedByCls and isMounted
    * rely on.
    */
   @Override
   public Future<URI> mount(URI libraryId, URI storageUri) {
      return mount(LIBRARY_WIN_MOUNT_PREFIX, libraryId, storageUri);
   }

   /**
    * Mounts the passed in windows share path at the mount dir and returns the
    * path on which the mount was made.
    * 
    * @param libraryId
    *           id of the library for which mount is being done, used for error
    *           reporting etc.
    * @param storageUri
    *           windows share URI.
    * @return the mount path
    */
   @Override   
   public Future<URI> mount(String mountPrefix, URI libraryId, URI storageUri) {
      // Thrown directly on the caller's thread, before any task is scheduled, rather than through
      // the returned Future.
      if (!SystemUtils.isRemoteFileSystemMountSupported()) {
         throw VapiErrorBuilder.build(Unsupported.class, 
                  MessageKeys.windows_share_mount_support_cloudvm_only, storageUri);
      }

      logger.debug("Library {}: mounting windows share uri {} as file backing.",
                   libraryId, storageUri);
      
      // The share string, paths and timeout are resolved before submission, so missing system
      // properties or configuration fail here and not inside the task.
      final String winShareToMount = 
                getWindowsShareToMountFromUri(storageUri);
      final String winMountRoot = getWindowsShareMountRoot();
      final String winMountScriptPath = getWindowsShareMountScriptPath();
      final int winMountTimeout = 
            configurationService.getInt(ConfigKey.REMOTEFS_MOUNT_TIMEOUT_MS);
      
      final URI finalLibraryId = libraryId;
      final URI finalStorageUri = storageUri;

      Callable<URI> task = new Callable<URI>() {

         @SuppressWarnings("synthetic-access")
         @Override
         public URI call() throws Exception {
            // All inputs are captured as finals; performMount does the actual script run on the
            // pool thread.
            return performMount(mountPrefix, finalLibraryId, finalStorageUri,
                     winMountScriptPath, winMountRoot, winShareToMount, winMountTimeout);
         }
      };

      return executorService.submit(task);
   }
   
   /**
    * Always throws; performMount relies on this so control never continues with a null result or a
    * rejected output.
    */
   @SuppressWarnings("unused")
   private void throwWindowsShareMountError(URI libraryId, URI storageUri,
                  String winMountError) {
      logger.error("Library {}: error mounting windows share uri {}, error: {}",
                libraryId, storageUri, winMountError);
         
      throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.windows_share_mount_error,
            storageUri, libraryId, winMountError);
   }

   private URI performMount(String mountPrefix, URI libraryId, URI storageUri, String winMountScriptPath,
         String winMountRoot, String winShareToMount, int winMountTimeout) {
      // The same directory name is rebuilt by isManagedByCls and isMounted, so it must stay
      // deterministic per prefix and library id.
      String winMountDirName = getDirectoryNameForWindowsShareMount(mountPrefix, libraryId);
      logger.debug(
         "Library {}: running script {} to mount windows share "
         + "backing {} to winMountRoot {}, mount path {}",
         libraryId,
         winMountScriptPath,
         winShareToMount,
         winMountRoot,
         winMountDirName);

      // The mount script is executed directly rather than via /bin/bash, so it must be executable.
      // Its arguments are the mount root, the directory name and the share.
      ProcessBuilder processBuilder =
         new ProcessBuilder(winMountScriptPath, winMountRoot,
            winMountDirName, winShareToMount);
      
      ScriptExecutionResult result = null;

      try {
         result = ScriptExecutionUtils.runScriptProcess("Library "
               + libraryId.toString(), processBuilder, 
               winMountTimeout);
      } catch (ScriptException se) {
         String errorMessage = se.getCause() != null ? se.getCause()
               .getLocalizedMessage() : se.getLocalizedMessage();
         logger.error(
               "Library {}: error executing mount script {}.",
               libraryId,
               winMountScriptPath,
               se.getCause() != null ? se.getCause() : se);
         // Never returns, so the assert below holds after any script failure.
         throwWindowsShareMountError(libraryId, storageUri,
               errorMessage);
      }

      assert (result != null);
      String output = result.getOutput();
      if (result.getReturnCode() != 0) {
         logger.error(
               "Library {}: returned error code {} when mounting {}.",
               libraryId, result.getReturnCode(), storageUri.toString());
         String winMountError = "Unknown windows share mount error.";
         // Same prefix stripping as umount, e.g. "windows-share-mount-error:access denied" gives
         // "access denied".
         if (output != null && output.startsWith(WIN_MOUNT_ERROR_PREFIX)) {
            winMountError = output.substring(WIN_MOUNT_ERROR_PREFIX.length());
         }
         throwWindowsShareMountError(libraryId, storageUri, 
                                     winMountError);
      }

      // The script must print exactly root plus directory name. For a 20-character root and a
      // 54-character name the output must be 74 characters; any extra characters, such as a
      // trailing newline, fail the check.
      int expectedMountPathLength =
         winMountRoot.length() + winMountDirName.length();

      // Rejects empty output, output not containing the prefix, and output of the wrong length, so
      // a script that exits 0 but prints something else is still treated as a failure.
      if (output == null ||
          !output.contains(mountPrefix) ||
          expectedMountPathLength != output.length()) {
         final String winMountError = "Invalid mount return: " + output;
         throwWindowsShareMountError(libraryId, storageUri, winMountError);
      }
       
      logger.debug(
            "Library {}: successfully mounted windows share {} "
            + "as file backing {}",
            libraryId, storageUri, output);

      return URI.create("file://" + output);
   }

   private String getWindowsShareMountRoot() {
      return getVdcsConfigHomePath() + WIN_MOUNT_ROOT;
   }

   /**
    * Turns a share URI into the form passed to the script. A URI with authority host and path
    * /share/dir gives //host/share/dir; without an authority only the path is used. The scheme is
    * always dropped.
    */
   private String getWindowsShareToMountFromUri(URI storageUri) {
      String authority = storageUri.getAuthority();
      String path = storageUri.getPath();
      if (authority != null) {
        return "//" + authority + path;
      } else {
        return path;
      }
   }

   private String getWindowsShareMountScriptPath() {
      return getVdcsHomePath() + CLS_WIN_MOUNT_SCRIPT_PATH;
   }

   private String getWindowsShareUmountScriptPath() {
      return getVdcsHomePath() + CLS_WIN_UMOUNT_SCRIPT_PATH;
   }

   /**
    * Adds a trailing slash so concatenation with the winmounts/ root forms a path, e.g. /etc/vcde
    * gives /etc/vcde/. A missing property fails the assert only when assertions are on; otherwise
    * endsWith throws NullPointerException.
    */
   private String getVdcsConfigHomePath() {
      String vdcsConfigHomePath = System.getProperty("vcde.cfg.dir");
      assert (vdcsConfigHomePath != null);

      if (!vdcsConfigHomePath.endsWith("/")) {
         vdcsConfigHomePath = vdcsConfigHomePath + "/";
      }
      return vdcsConfigHomePath;
   }

   /**
    * Same normalisation for vcde.home, the base of both script paths.
    */
   private String getVdcsHomePath() {
      String vdcsHomePath = System.getProperty("vcde.home");
      assert (vdcsHomePath != null);

      if (!vdcsHomePath.endsWith("/")) {
         vdcsHomePath = vdcsHomePath + "/";
      }
      return vdcsHomePath;
   }

   /**
    * A mount point counts as managed only when its whole URI string ends with the default-prefix
    * directory name for this library. Mounts made with another prefix are never matched.
    */
   @Override
   public boolean isManagedByCls(URI libraryId, URI mountPoint) {
      boolean isClsAutoMounted = false;
      String libraryDirForWinMount =
         getDirectoryNameForWindowsShareMount(LIBRARY_WIN_MOUNT_PREFIX,
            libraryId);
      String storageUriStr = mountPoint.toString();
      if (storageUriStr.endsWith(libraryDirForWinMount)) {
         isClsAutoMounted = true;
      }

      return isClsAutoMounted;
   }

   private String getDirectoryNameForWindowsShareMount(String mountPrefix, URI libraryId) {
      return mountPrefix + ClsIdUtils.toUuidStr(libraryId);
   }

   @Override
   public boolean isMounted(URI libraryId) {
      // The expected absolute mount path, built the same way performMount builds its expected
      // output.
      String libraryMountPoint = getWindowsShareMountRoot() + 
         getDirectoryNameForWindowsShareMount(LIBRARY_WIN_MOUNT_PREFIX, libraryId);
      
      // Each file store's toString is searched for the expected path, so a match is a substring
      // test, and the first hit returns true.
      for (FileStore fs : FileSystems.getDefault().getFileStores()) {
         if (fs.toString().contains(libraryMountPoint)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Supplies the mount timeout read in mount.
    */
   @Autowired
   private ClsConfiguration configurationService;
   
   /**
    * Pool that runs every mount and unmount script; its queueing decides how many scripts run
    * concurrently.
    */
   @Autowired
   @Qualifier("mountThreadPoolExecutor")
   private ExecutorService executorService;

}

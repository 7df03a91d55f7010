/*
 * Mounts and unmounts NFS shares for libraries by running shell scripts as tasks on a shared
 * executor, and returns Futures for the results. The two-argument forms of mount and umount fill
 * in the default library prefix. Each mount directory is named as the prefix plus the library's
 * UUID string, under the nfs mount root inside the configuration home. Script exit codes and
 * output become vAPI errors inside the submitted tasks, so callers see those errors only through
 * Future.get. isMounted and isManagedByCls rebuild the same default-prefix directory name to
 * recognise mounts made this way.
 */
package com.vmware.cl.mount.impl;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.exception.DeviceIsBusyException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.mount.utils.NfsUriUtil;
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
import java.nio.file.FileSystem;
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

@Service("nfsMountService")
public class NfsMountServiceImpl implements MountService {
   
   private static final Logger logger = LoggerFactory.getLogger(NfsMountServiceImpl.class);
   /**
    * The umount result's exit code is compared with this value. A match raises
    * DeviceIsBusyException instead of the generic umount error, so callers can tell a busy mount
    * apart from other failures.
    */
   private static int UNIX_EBUSY = 16;
   
   private static final String NFS_MOUNT_ROOT = "nfsmounts/";
   private static final String LIBRARY_NFS_MOUNT_PREFIX = "library-nfs-mount-";

   /**
    * Script paths are relative to the vcde.home directory. The error prefixes mark script output
    * that carries a readable message; the prefix is stripped off before that message is reported.
    */
   private static final String CLS_NFS_MOUNT_SCRIPT_PATH = "support/scripts/cls/nfs-mount.sh";
   private static final String NFS_MOUNT_ERROR_PREFIX = "nfs-mount-error:";
   private static final String CLS_NFS_UMOUNT_SCRIPT_PATH = "support/scripts/cls/nfs-umount.sh";
   private static final String NFS_UMOUNT_ERROR_PREFIX = "nfs-umount-error:";

   @Autowired
   private ClsConfiguration configurationService;

   /**
    * Runs both mount and unmount tasks, so the public methods return before the scripts finish.
    */
   @Autowired
   @Qualifier("mountThreadPoolExecutor")
   private ExecutorService executorService;

   @Override
   public Future<Void> umount(URI libraryId, URI nfsMountedStorageUri) {
      return umount(LIBRARY_NFS_MOUNT_PREFIX, libraryId, nfsMountedStorageUri);
   }

   @Override
   public Future<Void> umount(String mountPrefix, URI libraryId, URI nfsMountedStorageUri) {

      // Only the last path element is checked against the prefix. A backing whose directory lacks
      // the prefix is left alone and an already completed future is returned, so unmounting a
      // plain local directory does nothing.
      Path nfsMountPath = Paths.get(nfsMountedStorageUri);
      String mountPathName = nfsMountPath.getFileName().toString();
      if (!mountPathName.startsWith(mountPrefix)) {
         logger.warn("Library {}: library backing {} is not a nfs mounted directory {}, ignoring umount.", libraryId, mountPathName, mountPrefix);
         return new DoneFuture<>();
      }

      Callable<Void> deleteTask = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            logger.debug("umounting path: {}", nfsMountPath.toString());
            deleteNfsMount(libraryId, nfsMountPath);
            logger.debug("Umounted path: {}", nfsMountPath.toString());
            return null;
         }
      };
      return executorService.submit(deleteTask);
   }

   /**
    * Runs on the executor thread. The script receives the mount directory as its only argument.
    */
   private Void deleteNfsMount(URI libraryId, Path nfsMountPath) {

      String nfsUmountScriptPath = getNfsUmountScriptPath();
      String libraryNfsMountDir = nfsMountPath.toString();
      
      // only directories under the nfs mount root are expected here.
      assert libraryNfsMountDir.contains(NFS_MOUNT_ROOT);

      ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", nfsUmountScriptPath, libraryNfsMountDir);

      logger.debug("Library {}: unmounting nfs mount {}", libraryId, libraryNfsMountDir);

      ScriptExecutionResult result = null;
      try {
         // Unlike mount, no timeout is passed to the script runner here.
         result = ScriptExecutionUtils.runScriptProcess("Library " + libraryId.toString(), processBuilder);
      } catch (ScriptException se) {
         // Reports the underlying cause's message when there is one, else the ScriptException's
         // own message.
         String errorMessage = se.getCause() != null ? se.getCause().getLocalizedMessage() : se.getLocalizedMessage();
         logger.error("Library {}: error executing umount script {}.", libraryId, nfsUmountScriptPath, se.getCause()!=null ? se.getCause() : se);
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.nfs_umount_error, new Object[] { libraryNfsMountDir, libraryId, errorMessage });
      }

      assert result != null;

      String output = result.getOutput();
      
      // The busy code is checked before the generic non-zero case, so it is not reported as an
      // ordinary umount error.
      if (result.getReturnCode() == UNIX_EBUSY) {
         throw new DeviceIsBusyException(libraryId, libraryNfsMountDir, result.getReturnCode(), output);
      }

      if (result.getReturnCode() != 0) {
         String nfsMountError = "Unknown nfs umount error.";
         // When the output starts with the error prefix, the rest becomes the message:
         // "nfs-umount-error:target busy" gives "target busy". Any other output leaves the generic
         // text.
         if ((output != null) && output.startsWith(NFS_UMOUNT_ERROR_PREFIX)) {
            nfsMountError = output.substring(NFS_UMOUNT_ERROR_PREFIX.length());
         }

         logger.error("Library {}: error umounting library nfs mount {}, error: {}", libraryId, libraryNfsMountDir, nfsMountError);

         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.nfs_umount_error, new Object[] { libraryNfsMountDir, libraryId, nfsMountError });
      }

      return null;

   }

   @Override
   public Future<URI> mount(URI libraryId, URI nfsStorageUri) {
      return mount(LIBRARY_NFS_MOUNT_PREFIX, libraryId, nfsStorageUri);
   }

   @Override
   public Future<URI> mount(final String mountPrefix, final URI libraryId, final URI nfsStorageUri) {

      // This check runs on the caller's thread, so Unsupported is thrown directly by mount rather
      // than through the Future.
      if (!SystemUtils.isRemoteFileSystemMountSupported()) {
         throw VapiErrorBuilder.build(Unsupported.class, MessageKeys.nfs_mount_support_cloudvm_only);
      }

      logger.debug("Library {}: mounting nfs uri {} as file backing.", libraryId, nfsStorageUri);

      // The remote path, mount type, root, script path and timeout are resolved before submission
      // and then captured by the task.
      final String nfsUriStr = NfsUriUtil.getNfsRemotePath(nfsStorageUri);
      final String nfsMountType = NfsUriUtil.getNfsMountType(nfsStorageUri);
      final String nfsMountRoot = getNfsMountRoot();
      final String nfsMountScriptPath = getNfsMountScriptPath();
      final int nfsMountTimeout = configurationService.getInt(ConfigKey.REMOTEFS_MOUNT_TIMEOUT_MS);

      Callable<URI> task = new Callable<URI>() {
         @Override
         public URI call() throws Exception {

            // The name is the prefix plus the library UUID, so a given library and prefix always
            // map to the same mount point.
            String nfsMountDirName = getDirectoryNameForNfsMount(mountPrefix, libraryId);
            logger.debug("Library {}: running script {} to mount nfs backing {} to nfsMountRoot {}, mount path {}", libraryId, nfsMountScriptPath, nfsUriStr, nfsMountRoot,
                  nfsMountDirName);

            // The arguments are, in order: mount root, directory name, remote path and mount type.
            // Unlike umount, the script is executed directly rather than through /bin/bash.
            ProcessBuilder processBuilder = new ProcessBuilder(nfsMountScriptPath, nfsMountRoot, nfsMountDirName, nfsUriStr, nfsMountType);

            logger.debug("Library {}: command: {} ", libraryId, processBuilder.command());

            ScriptExecutionResult result = null;
            try {
               result = ScriptExecutionUtils.runScriptProcess("Library " + libraryId.toString(), processBuilder, nfsMountTimeout);
            } catch (ScriptException se) {
               String errorMessage = se.getCause() != null ? se.getCause().getLocalizedMessage() : se.getLocalizedMessage();
               logger.error("Library {}: error executing mount script {}.", libraryId, nfsMountScriptPath, se.getCause() != null ? se.getCause() : se);
               // throwNfsMountError always throws, so code after the catch runs only with a
               // result.
               throwNfsMountError(errorMessage);
            }
            // Should not have a null result since exception is thrown when error
            assert result != null;

            String output = result.getOutput();

            if (result.getReturnCode() != 0) {

               // result contains error message

               String nfsMountError = "Unknown nfs mount error.";
               if ((output != null) && output.startsWith(NFS_MOUNT_ERROR_PREFIX)) {
                  nfsMountError = output.substring(NFS_MOUNT_ERROR_PREFIX.length());
               }

               throwNfsMountError(nfsMountError);
            }

            // On success the script must print exactly the full mount path, root plus directory
            // name, with nothing extra such as a trailing newline. For example, with a
            // 19-character root and a 54-character directory name, the output must be 73
            // characters long and must also contain the prefix.
            int expectedMountPathLength = nfsMountRoot.length() + nfsMountDirName.length();
            if ((output == null) || !output.contains(mountPrefix) || (expectedMountPathLength != output.length())) {

               // result doesn't contain error message, but mount point is invalid.

               String nfsMountError = "Invalid mount return: " + output;
               throwNfsMountError(nfsMountError);
            }

            logger.debug("Library {}: successfully mounted nfs {} as file backing {}", libraryId, nfsStorageUri, output);

            // returned path is a native path to the mounted directory,
            // need to translate to URI.
            return URI.create("file://" + output);

         }

         // Logs, then throws InvalidArgument carrying the storage URI, library id and message.
         // Because it is thrown inside call(), callers receive it as the cause of an
         // ExecutionException from Future.get.
         private void throwNfsMountError(String nfsMountError) {
            logger.error("Library {}: error mounting nfs uri {}, error: {}", libraryId, nfsStorageUri, nfsMountError);

            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.nfs_mount_error, new Object[] { nfsStorageUri, libraryId, nfsMountError });
         }
      };

      return executorService.submit(task);
   }

   private String getNfsMountRoot() {
      return getVdcsConfigHomePath() + NFS_MOUNT_ROOT;
   }

   private String getNfsMountScriptPath() {
      return getVdcsHomePath() + CLS_NFS_MOUNT_SCRIPT_PATH;
   }
   
   private String getNfsUmountScriptPath() {
      return getVdcsHomePath() + CLS_NFS_UMOUNT_SCRIPT_PATH;
   }

   /**
    * Reads the vcde.cfg.dir system property and ensures a trailing slash, so that appending
    * "nfsmounts/" is valid: "/cfg" becomes "/cfg/" and then "/cfg/nfsmounts/".
    */
   private String getVdcsConfigHomePath() {
      String vdcsConfigHomePath = System.getProperty("vcde.cfg.dir");

      assert vdcsConfigHomePath != null;

      if (!vdcsConfigHomePath.endsWith("/")) {
         vdcsConfigHomePath += "/";
      }

      return vdcsConfigHomePath;
   }

   /**
    * Applies the same trailing-slash handling to vcde.home, the base for both script paths.
    */
   private String getVdcsHomePath() {
      String vdcsHomePath = System.getProperty("vcde.home");

      assert vdcsHomePath != null;

      if (!vdcsHomePath.endsWith("/")) {
         vdcsHomePath += "/";
      }

      return vdcsHomePath;
   }

   @Override
   public boolean isManagedByCls(URI libraryId, URI storageUri) {
      boolean isNfsAutoMounted = false;
      String libraryDirectoryForNfsMount = getDirectoryNameForNfsMount(LIBRARY_NFS_MOUNT_PREFIX, libraryId);
      String storageUriStr = storageUri.toString();
      if (storageUriStr.endsWith(libraryDirectoryForNfsMount)) {
         isNfsAutoMounted = true;
      }
      return isNfsAutoMounted;
   }

   private String getDirectoryNameForNfsMount(String mountPrefix, URI libraryId) {
      return mountPrefix + ClsIdUtils.toUuidStr(libraryId);
   }

   @Override
   public boolean isMounted(URI libraryId) {
      String libraryMountPoint = getNfsMountRoot() + getDirectoryNameForNfsMount(LIBRARY_NFS_MOUNT_PREFIX, libraryId);
      FileSystem fileSystem = FileSystems.getDefault();
      for (FileStore fs : fileSystem.getFileStores()) {
         String fsString = fs.toString();
         if (fsString.contains(libraryMountPoint)) {
            return true;
         }
      }
      return false;
   }

}

package com.vmware.cl.vcsp.clients.impl;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.content.SubscribedLibraryTypes.ProbeResult;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.utils.URIUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Client} where the subscription URL targets a file on a remote file
 * share.
 *
 * In a nutshell, this class performs the following steps:
 *
 * <ol>
 *  <li>Mounts the directory containing the subscription file.</li>
 *  <li>Delegates calls to the implementation client that reads the local file system.</li>
 *  <li>Unmounts the path when the session is closed.</li>
 * </ol>
 */
public class LinuxRemoteFileSystemVcspClient implements Client {

   private static final Logger logger =
      LoggerFactory.getLogger(LinuxRemoteFileSystemVcspClient.class);
   /**
    * Passed to both mount and umount; the two calls must use the same prefix to refer to the same
    * mount.
    */
   private static final String PROBE_MOUNT_PREFIX = "probe-";

   private final StorageVcspClientFactory storageVcspClientFactory;
   private final MountService mountService;
   private final URI remoteSubscriptionUri;
   private final URI mountHandle;
   private final ProbeResult probeResult = new ProbeResult();

   private URI localMountUri;
   private VcspStorageClientImpl storageVcspClient;

   /**
    * Default constructor.
    *
    * @param storageVcspClientFactory implementation client factory.
    * @param mountService service used to mount the remote path.
    * @param remoteSubscriptionPath subscription file URL pointing to a file hosted on a remote
    *        file share.
    */
   public LinuxRemoteFileSystemVcspClient(
      StorageVcspClientFactory storageVcspClientFactory, MountService mountService,
      URI remoteSubscriptionPath) {

      this.storageVcspClientFactory = storageVcspClientFactory;
      this.mountService = mountService;
      this.remoteSubscriptionUri = remoteSubscriptionPath;
      // One handle per client instance, so the umount in close() targets the same mount that
      // mountSubscriptionPathIfNeeded() created.
      this.mountHandle = ClsIdUtils.generateId();
   }

   @Override
   public VcspLibrary getLibrary() {
      mountSubscriptionPathIfNeeded();
      return storageVcspClient.getLibrary();
   }

   @Override
   public Collection<VcspLibraryItem> getItems(URI itemsHref) {
      requireFileScheme(itemsHref);
      mountSubscriptionPathIfNeeded();
      return storageVcspClient.getItems(itemsHref);
   }

   @Override
   public VcspLibraryItem getItem(URI itemHref) {
      requireFileScheme(itemHref);
      mountSubscriptionPathIfNeeded();
      return storageVcspClient.getItem(itemHref);
   }

   @Override
   public ProbeResult getProbeResult() {
      // If the library has been probed already, return the underlying storage client probe result.
      // Otherwise, return the current probe result structure.
      if (storageVcspClient != null) {
         return storageVcspClient.getProbeResult();
      }

      return probeResult;
   }

   @Override
   public String getActualSslThumbprint() {
      return null;
   }

   @Override
   public void prepareFile(URI fileUri) {
      // Files on the mounted path are handled by the underlying OS.
   }

   @Override
   public void close() {
      // The storage client is closed before its mount is removed.
      if (storageVcspClient != null) {
         storageVcspClient.close();
      }

      unmountSubscriptionPathIfNeeded();
   }

   /**
    * Checked before mounting, so an href with the wrong scheme never triggers a mount.
    */
   private void requireFileScheme(URI jsonUri) {
      if (!"file".equalsIgnoreCase(jsonUri.getScheme())) {
         throw new IllegalArgumentException("URI must have file scheme: " + jsonUri);
      }
   }

   /**
    * Mounts the subscription file path if it hasn't been mounted already.
    */
   private void mountSubscriptionPathIfNeeded() {
      // Already mounted.
      if (storageVcspClient != null) {
         return;
      }

      // Get the remote path containing the subscription file. This is the path that will be mounted.
      URI remoteMountUri = toRemoteMountUri(remoteSubscriptionUri);
      // Blocks until the mount finishes. On failure the method throws, storageVcspClient stays
      // null, and the next call tries to mount again.
      try {
         // Mount the remote path.
         localMountUri = mountService.mount(PROBE_MOUNT_PREFIX, mountHandle, remoteMountUri).get();
      } catch (ExecutionException | InterruptedException e) {
         logger.error("Error mounting subscription URL {}", remoteSubscriptionUri, e);
         rethrowException(ProbeResult.Status.INVALID_URL, ResourceInaccessible.class,
            MessageKeys.vcsp_remote_mount_error, remoteSubscriptionUri);
      }

      // Resolve the mounted path location to where the subscription file would appear on a local
      // file system.
      URI localSubscriptionUri = toLocalSubscriptionUri(remoteSubscriptionUri, localMountUri);

      // Create the actual client that will read the subscription file from the local file system.
      storageVcspClient = storageVcspClientFactory.createClient(localSubscriptionUri);
   }

   /**
    * Unmounts the subscription file path if it has already been mounted.
    */
   private void unmountSubscriptionPathIfNeeded() {
      // Not currently mounted.
      if (localMountUri == null) {
         return;
      }

      try {
         mountService.umount(PROBE_MOUNT_PREFIX, mountHandle, localMountUri).get();
         // Cleared only after a successful unmount, so a failed unmount keeps the URI and a later
         // close() tries again.
         localMountUri = null;
      } catch (ExecutionException | InterruptedException e) {
         logger.error("Error unmounting subscription URL {}", remoteSubscriptionUri, e);
         rethrowException(ProbeResult.Status.UNKNOWN_ERROR, Error.class,
            MessageKeys.vcsp_remote_umount_error, remoteSubscriptionUri);
      }
   }

   /**
    * Get the URL for the directory that contains the subscription file.
    *
    * @param remoteSubscriptionUri subscription file URL.
    *
    * @return containing directory URL.
    */
   static URI toRemoteMountUri(URI remoteSubscriptionUri) {
      // Resolve the directory containing the given file.
      URI parentUri = URIUtils.resolve(remoteSubscriptionUri, ".");

      if (remoteSubscriptionUri.getRawQuery() == null) {
         return parentUri;
      }

      // The query params must be preserved, but resolving the parent directory drops the query
      // component. As a result, the original query from the subscription URL is appended
      // manually.
      return URI
         .create(parentUri.toString() + '?' + remoteSubscriptionUri.getRawQuery());
   }

   /**
    * Use the mounted path as a basis to derive the path of the file in the local file system.
    *
    * @param remoteSubscriptionUri subscription file URL.
    * @param localMountUri mount path.
    *
    * @return the local path of the subscription file.
    */
   static URI toLocalSubscriptionUri(URI remoteSubscriptionUri, URI localMountUri) {
      // Get the name of the subscription file.
      String jsonFilename = getFilename(remoteSubscriptionUri);
      String uri = localMountUri.toString();

      // Avoids a double slash: file:/mnt/x and file:/mnt/x/ both give file:/mnt/x/lib.json.
      return uri.endsWith("/")
         ? URI.create(uri + jsonFilename)
         : URI.create(uri + "/" + jsonFilename);
   }

   /**
    * Uses the raw (still encoded) path. A path with no '/' at all is rejected.
    */
   private static String getFilename(URI uri) {
      int index = uri.getRawPath().lastIndexOf('/');
      if (index == -1) {
         throw new IllegalArgumentException("URI does not refer to a file: " + uri);
      }

      return uri.getRawPath().substring(index + 1);
   }

   /**
    * Always throws. It records the status and messages in probeResult first, so getProbeResult()
    * can report a mount failure while storageVcspClient is still null.
    */
   private <T extends Error> void rethrowException(
      ProbeResult.Status probeStatus,
      Class<T> errorClass,
      BaseMessageKeys bundleKey, Object... args) {

      T error = VapiErrorBuilder.build(errorClass, bundleKey, args);
      probeResult.setStatus(probeStatus);
      probeResult.setErrorMessages(error.getMessages());
      throw error;
   }
}

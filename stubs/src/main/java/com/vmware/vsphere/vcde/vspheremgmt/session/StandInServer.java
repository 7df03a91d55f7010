// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type StandInServer: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.net.URI;
import java.util.concurrent.Future;

/**
 * The one management server this service belongs to. That server commands other machines and is
 * not run here: this stand-in answers as that server from this machine, with the GUID of the
 * setting "server.guid", the address of the setting "server.url", its root folder, the folders
 * and networks the settings name, and the datastores and file managers of
 * {@link StandInDatastores}.
 */
class StandInServer implements VcVimHandle, RawSvcConnection, VimServiceInstanceContentAccessor,
      VcInventory, Client.VmomiClient {
   private final String serverGuid = IdUtils.getServerGuid();

   static boolean isThisServer(String serverGuid) {
      return serverGuid == null || serverGuid.equalsIgnoreCase(IdUtils.getServerGuid());
   }

   @Override
   public String getServerGuid() {
      return serverGuid;
   }

   @Override
   public RawSvcConnection getSvc() {
      return this;
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      // Only the root folder and virtual disk manager references are set here. vSphere also fills
      // in the file manager, property collector, session manager, about information and the other
      // managers.
      ServiceInstanceContent content = new ServiceInstanceContent();
      ManagedObjectReference rootFolder = new ManagedObjectReference();
      rootFolder.setType("Folder");
      rootFolder.setValue("group-d1");
      rootFolder.setServerGuid(serverGuid);
      content.setRootFolder(rootFolder);
      ManagedObjectReference diskManager = new ManagedObjectReference();
      diskManager.setType("VirtualDiskManager");
      diskManager.setValue("virtualDiskManager");
      diskManager.setServerGuid(serverGuid);
      content.setVirtualDiskManager(diskManager);
      return content;
   }

   @Override
   public VimServiceInstanceContentAccessor getServiceStubFactory() {
      return this;
   }

   @Override
   public FileManager getFileManager() {
      return StandInDatastores.INSTANCE;
   }

   @Override
   public DatastoreNamespaceManager getDatastoreNamespaceManager() {
      return StandInDatastores.INSTANCE;
   }

   @Override
   public DatastoreBrowser getDatastoreBrowser(ManagedObjectReference browser) {
      return StandInDatastores.INSTANCE;
   }

   @Override
   public Client.VmomiClient getClient() {
      return this;
   }

   /** The file and disk managers; no other managed object is offered. */
   @Override
   public <T> T createStub(Class<T> type, ManagedObjectReference moRef) {
      if (!type.isInstance(StandInDatastores.INSTANCE)) {
         throw notOffered(type.getSimpleName());
      }
      return type.cast(StandInDatastores.INSTANCE);
   }

   @Override
   public VimServiceInstanceContentAccessor getStubFactory() {
      return getServiceStubFactory();
   }

   @Override
   public VcInventory getInventory() {
      return this;
   }

   @Override
   public Datastore getDatastore(ManagedObjectReference datastore) {
      return StandInDatastores.datastore(datastore);
   }

   @Override
   public Future<ManagedObjectReference> getDatacenterForDatastore(
         ManagedObjectReference datastore) {
      return StandInDatastores.datacenter(datastore);
   }

   /** The root folder "group-d1" and the folders named by settings "folder.&lt;id&gt;.name". */
   @Override
   public Folder getFolder(ManagedObjectReference folder) {
      return callback -> name(callback, "group-d1".equals(folder.getValue()) ? "Datacenters"
            : StandInDatastores.settings.getString("folder." + folder.getValue() + ".name"));
   }

   /** The networks named by settings "network.&lt;id&gt;.name". */
   @Override
   public Network getNetwork(ManagedObjectReference network) {
      return callback -> name(callback,
            StandInDatastores.settings.getString("network." + network.getValue() + ".name"));
   }

   private static void name(com.vmware.vim.vmomi.core.Future<String> callback, String name) {
      if (name == null) {
         callback.setError(new ManagedObjectNotFound());
      } else {
         callback.setResult(name);
      }
   }

   @Override
   public <T> Future<T> monitorTask(ManagedObjectReference task) {
      return StandInDatastores.monitor(task);
   }

   /** Done when the task started with it as callback ends. */
   @Override
   public BlockingFuture<ManagedObjectReference> createVcTaskFuture() {
      return new BlockingFuture<>();
   }

   /** Its about information: its instance UUID is its GUID. */
   @Override
   public AboutInfo getAboutinfo() {
      // Only the instance UUID is set, unlike vSphere, which also reports the server's name,
      // version, build and API version.
      AboutInfo about = new AboutInfo();
      about.setInstanceUuid(serverGuid);
      return about;
   }

   /** Its address: the setting "server.url", which points at this machine. */
   @Override
   public URI getUri() {
      return URI.create(StandInDatastores.settings.getString("server.url"));
   }

   @Override
   public void disconnect() {
      // Nothing is held.
   }

   @Override
   public void close() {
      // Nothing is held.
   }

   private static UnsupportedOperationException notOffered(String what) {
      return new UnsupportedOperationException("The stand-in management server offers no " + what);
   }
}

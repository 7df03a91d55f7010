// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type StandInServer: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.net.URI;
import java.util.concurrent.Future;

/**
 * The one management server this service belongs to. That server commands other machines and is
 * not run here: this stand-in answers as that server from this machine, with the GUID of the
 * setting "server.guid" and its root folder.
 */
class StandInServer implements VcVimHandle, RawSvcConnection {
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
      ServiceInstanceContent content = new ServiceInstanceContent();
      ManagedObjectReference rootFolder = new ManagedObjectReference();
      rootFolder.setType("Folder");
      rootFolder.setValue("group-d1");
      rootFolder.setServerGuid(serverGuid);
      content.setRootFolder(rootFolder);
      return content;
   }

   @Override
   public VimServiceInstanceContentAccessor getServiceStubFactory() {
      throw notOffered("managed object stubs");
   }

   @Override
   public VimServiceInstanceContentAccessor getStubFactory() {
      return getServiceStubFactory();
   }

   @Override
   public VcInventory getInventory() {
      throw notOffered("inventory");
   }

   @Override
   public <T> Future<T> monitorTask(ManagedObjectReference task) {
      throw notOffered("tasks");
   }

   @Override
   public BlockingFuture<ManagedObjectReference> createVcTaskFuture() {
      throw notOffered("tasks");
   }

   @Override
   public AboutInfo getAboutinfo() {
      throw notOffered("about information");
   }

   @Override
   public URI getUri() {
      throw notOffered("an address");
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

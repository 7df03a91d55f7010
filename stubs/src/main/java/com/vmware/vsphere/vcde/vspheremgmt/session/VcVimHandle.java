// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type VcVimHandle: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcInventory;

import java.util.concurrent.Future;

/**
 * A borrowed connection to one management server; close gives it back.
 */
public interface VcVimHandle extends AutoCloseable {
   String getServerGuid();

   RawSvcConnection getSvc();

   VimServiceInstanceContentAccessor getServiceStubFactory();

   VcInventory getInventory();

   /** A future of the result of the task, done when the task ends. */
   <T> Future<T> monitorTask(ManagedObjectReference task);

   /** A callback for an asynchronous call that starts a task; done when that task ends. */
   BlockingFuture<ManagedObjectReference> createVcTaskFuture();

   @Override
   void close();
}

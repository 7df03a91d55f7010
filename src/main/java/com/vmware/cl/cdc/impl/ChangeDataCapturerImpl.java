/*
 * Records resource changes into a circular change log and also publishes that log as a vAPI
 * interface. Setup happens on the first Spring context refresh: a ChangeLogRecorder is created,
 * its recorder is kept for the record methods, and a remote API over its log is added to the
 * LocalProvider. Each record call converts the URI to a vAPI id and tags it with the canonical
 * name of the binding class.
 */
package com.vmware.cl.cdc.impl;

import com.vmware.cdc.provider.ChangeLogRecorder;
import com.vmware.cdc.provider.ChangeRecorder;
import com.vmware.cdc.provider.transport.RemoteApiProvider;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class ChangeDataCapturerImpl
      implements ChangeDataCapturer, ApplicationListener<ContextRefreshedEvent> {

   @Autowired
   private LocalProvider localProvider;

   /**
    * Null until the first refresh event, so any record method called before then throws a
    * NullPointerException.
    */
   private ChangeRecorder changeRecorder = null;

   @Override
   public void recordCreate(URI resourceId,
                            Class<? extends Structure> resourceType) {
      changeRecorder.recordCreate(IdUtils.toVapiId(resourceId),
                                  resourceType.getCanonicalName());
   }

   @Override
   public void recordModify(URI resourceId,
                            Class<? extends Structure> resourceType) {
      // A modification is logged as an update in the change recorder's terms.
      changeRecorder.recordUpdate(IdUtils.toVapiId(resourceId),
                                  resourceType.getCanonicalName());
   }

   @Override
   public void recordDelete(URI resourceId,
                            Class<? extends Structure> resourceType) {
      changeRecorder.recordDelete(IdUtils.toVapiId(resourceId),
                                  resourceType.getCanonicalName());
   }

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      // ContextRefreshedEvent can fire more than once; this guard keeps a single log and avoids
      // adding the interface to LocalProvider a second time.
      if (changeRecorder != null) {
         // already initialized
         return;
      }

      ChangeLogRecorder logRecorder = ChangeLogRecorder.forCircularChangeLog();
      this.changeRecorder = logRecorder.getRecorder();

      ApiInterface vapiProvider =
            RemoteApiProvider.createVapiFor(logRecorder.getLog());
      localProvider.addInterface(vapiProvider);
   }
}

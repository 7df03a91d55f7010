/*
 * Implements the admin vCenter API. Add, update and remove are validated and then run as
 * activities through the activity template, which completes the async context. Get and list answer
 * directly from the vCenter manager and set the result on the context synchronously.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.vcenter.ClaasAddVcenterActivity;
import com.vmware.cl.activities.vcenter.ClaasRemoveVcenterActivity;
import com.vmware.cl.activities.vcenter.ClaasUpdateVcenterActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.cl.vapi.validators.VcenterSpecValidator;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.contentinternal.admin.vcloudair.VcenterProvider;
import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * The bean is only registered when the "cls-cloud" Spring profile is active, so this endpoint does
 * not exist in other deployments.
 */
@Profile("cls-cloud")
@Service("VcenterApiEndpoint")
public class VcenterImpl implements VcenterProvider {

   /**
    * This is the same manager that get and list read from directly without going through an
    * activity.
    */
   @Autowired
   ClaasVcenterManager vcenterManager;

   @Autowired
   private VcenterSpecValidator vcenterSpecValidator;

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;


   @Override
   public void add(VcenterTypes.AddSpec addSpec, AsyncContext<String> asyncContext) {
      // All checks on the add request are delegated to the spec validator. No id is supplied by
      // the caller, and the id comes back as the activity's String result.
      vcenterSpecValidator.validateAdd(addSpec);
      ClaasAddVcenterActivity activity = new ClaasAddVcenterActivity(addSpec);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void update(String vcenterId, VcenterTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext) {
      vcenterSpecValidator.validateUpdate(vcenterId, updateSpec);
      ClaasUpdateVcenterActivity activity = new ClaasUpdateVcenterActivity(vcenterId, updateSpec);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void remove(String vcenterId, AsyncContext<Void> asyncContext) {
      // Remove only checks that the id is present and reports a missing id as NotFound. Whether
      // the vCenter exists is left to the activity.
      primitiveTypeValidator.validateRequired(vcenterId,
            NotFound.class, MessageKeys.validate_missing_required_field, "vcenterId");

      ClaasRemoveVcenterActivity activity = new ClaasRemoveVcenterActivity(vcenterId);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void get(String vcenterId, AsyncContext<VcenterTypes.Info> asyncContext) {
      primitiveTypeValidator.validateRequired(vcenterId, NotFound.class, MessageKeys.validate_missing_required_field,
            "vcenterId");

      // The lookup happens on the calling thread, and its result is set on the context immediately
      // rather than through the activity template.
      asyncContext.setResult(vcenterManager.getVcenter(vcenterId));
   }

   @Override
   public void list(AsyncContext<Set<String>> asyncContext) {
      asyncContext.setResult(vcenterManager.list());
   }
}

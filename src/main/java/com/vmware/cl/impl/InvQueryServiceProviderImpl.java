/*
 * vAPI provider for inventory queries that delegates to an injected InvQueryServiceUtils,
 * returning either a list of structures or an XML string. API errors are handed to the async
 * context instead of being thrown. The synchronized variants retry the same query in a loop and
 * stop with the last error once handleQueryError returns false for the start time recorded before
 * the first attempt.
 */
package com.vmware.cl.impl;

import com.vmware.contentinternal.InvQueryServiceProvider;
import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcde.ispublishing.utils.InvQueryServiceUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Implement the vAPI interface for the inventory query service.
 */
@Profile("cls-enterprise")
@Service("invQueryServiceProvider")
public class InvQueryServiceProviderImpl implements InvQueryServiceProvider {

   @Autowired
   @Qualifier("clInvQueryServiceUtils")
   InvQueryServiceUtils invQueryServiceUtils;

   @Override
   public void query(String id, String bindingClass, AsyncContext<List<Structure>> asyncContext) {
      try {
         List<Structure> result = invQueryServiceUtils.handleQuery(id, bindingClass);
         asyncContext.setResult(result);
      } catch (ApiError e) {
         // Only ApiError is caught, and any other exception propagates out of query.
         asyncContext.setError(e);
      }
   }

   @Override
   public void synchronizedQuery(String id, String bindingClass, AsyncContext<List<Structure>> asyncContext) {
      // Recorded once, so handleQueryError measures from the first attempt across all retries.
      long startTime = System.currentTimeMillis();
      while (true) {
         try {
            List<Structure> result = invQueryServiceUtils.handleQuery(id, bindingClass);
            asyncContext.setResult(result);
            return;
         } catch (ApiError e) {
            // A true result means try again. The loop has no delay or limit of its own, so how
            // long retries last depends entirely on this call.
            if (!invQueryServiceUtils.handleQueryError(id, startTime)) {
               asyncContext.setError(e);
               return;
            }
         }
      }
   }

   @Override
   public void queryXml(String id, String bindingClass, AsyncContext<String> asyncContext) {
      try {
         // Uses the five-argument overload with null for the extra parameters, while the
         // synchronized variant uses the three-argument one.
         String result = invQueryServiceUtils.handleQueryXml(id, null, bindingClass, null, null);
         asyncContext.setResult(result);
      } catch (ApiError e) {
         asyncContext.setError(e);
      }
   }

   @Override
   public void synchronizedQueryXml(String id, String bindingClass, AsyncContext<String> asyncContext) {
      long startTime = System.currentTimeMillis();
      while (true) {
         try {
            String result = invQueryServiceUtils.handleQueryXml(id, null, bindingClass);
            asyncContext.setResult(result);
            return;
         } catch (ApiError e) {
            // Same retry rule as synchronizedQuery, so the error reported is the one from the
            // final attempt.
            if (!invQueryServiceUtils.handleQueryError(id, startTime)) {
               asyncContext.setError(e);
               return;
            }
         }
      }
   }
}

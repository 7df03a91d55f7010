/*
 * Answers diagnostic requests by building a result or error and handing it to the caller's
 * AsyncContext instead of returning a value. The connectivity checks open a database conversation
 * or borrow a vCenter handle in try-with-resources, make one cheap call, and report failure inside
 * the TestResult instead of as a context error. Per-operation metrics live in the
 * DiagnosticsLoggerFactory singleton under API_CALL_PROFILE, keyed by opId: get reads them, clear
 * and clearAll remove them. The class keeps no state of its own beyond the two injected factories.
 */
package com.vmware.cl.utils;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.contentinternal.diagnostics.ClsDiagnosticServiceProvider;
import com.vmware.contentinternal.diagnostics.ClsDiagnosticServiceTypes;
import com.vmware.contentinternal.diagnostics.model.ApiCallDiagnostics;
import com.vmware.contentinternal.diagnostics.model.SampledValue;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.persist.Conversation;
import com.vmware.vsphere.vcde.persist.ConversationFactoryInterface;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implementation of the CLS diagnostic service
 */
public class ClsApiDiagnosticServiceImpl implements ClsDiagnosticServiceProvider {

   /**
    * Error calls pass the exception first, then a message pattern with {0} placeholders.
    */
   private static Logger LOG = LoggerHelper.getLogger(ClsApiDiagnosticServiceImpl.class.getName());

   /**
    * The qualifier picks the bean named "clConversationFactory" when several conversation
    * factories exist.
    */
   @Autowired
   @Qualifier("clConversationFactory")
   private ConversationFactoryInterface conversationFactory;

   /**
    * Lends vCenter handles; closing a handle through try-with-resources ends each borrow.
    */
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Touches no backend, so it always reports success, answering the given message.
    */
   public void testEcho(String msg,
         AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext) {

      ClsDiagnosticServiceTypes.TestResult result =
            new ClsDiagnosticServiceTypes.TestResult();
      result.setError(null);
      result.setMsg(msg);
      result.setSuccess(true);

      asyncContext.setResult(result);
   }

   public void testDatabaseConnectivity(
         AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext) {

      ClsDiagnosticServiceTypes.TestResult result =
            new ClsDiagnosticServiceTypes.TestResult();

      // The query result is discarded: listing LibraryEntity rows only proves a conversation can
      // be opened and the table read, and the conversation is closed on both paths.
      try (Conversation conversation = conversationFactory.getConversation()) {
         Criteria criteria = conversation.createCriteria(LibraryEntity.class);
         criteria.list();

         result.setError(null);
         result.setMsg("Successfully queried Library DB");
         result.setSuccess(true);
      } catch (Exception e) {
         LOG.error(e, "Failed to execute example db query");
         result.setError(new VapiErrorBuilder(InternalServerError.class).build());
         result.setSuccess(false);
         result.setMsg("Failed to query Library DB");
      }

      asyncContext.setResult(result);
   }

   public void testVirtualCenterConnectivity(
         AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext) {

      ClsDiagnosticServiceTypes.TestResult result =
            new ClsDiagnosticServiceTypes.TestResult();

      // getAboutinfo is one round trip to vCenter, enough to show the borrowed handle works.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         vimHandle.getSvc().getAboutinfo();

         result.setError(null);
         result.setSuccess(true);
         // The message names the URI of the service that answered.
         result.setMsg("connected to vc @ " + vimHandle.getSvc().getUri());
      } catch (Exception e) {
         result.setError(new VapiErrorBuilder(InternalServerError.class).build());
         result.setSuccess(false);
         result.setMsg("failed to connect to VC");
      }
      asyncContext.setResult(result);
   }

   public void testInventoryServiceConnectivity(
         AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext) {

      ClsDiagnosticServiceTypes.TestResult result =
            new ClsDiagnosticServiceTypes.TestResult();

      // Insert implementation here.

      result.setError(null);
      // The stub checks report success=false but a null error, so callers must read the success
      // flag, not just the error.
      result.setMsg("testInventoryServiceConnectivity unimplemented");
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   public void testComponentManagerConnectivity(
         AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext) {

      ClsDiagnosticServiceTypes.TestResult result =
            new ClsDiagnosticServiceTypes.TestResult();

      // Insert implementation here.

      result.setError(null);
      result.setMsg("testComponentManagerConnectivity unimplemented");
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   public void testActivityFramework(
         AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext) {

      ClsDiagnosticServiceTypes.TestResult result =
            new ClsDiagnosticServiceTypes.TestResult();

      // Insert implementation here.

      result.setError(null);
      result.setMsg("testActivityFramework unimplemented");
      result.setSuccess(false);
      asyncContext.setResult(result);
   }

   @Override
   public void get(String opId, AsyncContext<ApiCallDiagnostics> asyncContext) {
      // Metrics are looked up by opId under the API call profile.
      DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance()
            .getLogger(ComponentType.API_CALL_PROFILE, opId);
      try {
         Map<String, String> simpleValues = diagnostics.getMetrics();

         // No metrics for this opId means the operation is unknown, reported as NotFound instead
         // of an empty result.
         if (simpleValues.isEmpty()) {
            asyncContext.setError(new VapiErrorBuilder(NotFound.class).build());
            return;
         }

         ApiCallDiagnostics diag = new ApiCallDiagnostics();
         diag.setOpId(opId);

         // Falls back to "unknown_api" when metrics lack "api_name"; for metrics {api_name=list,
         // calls=3} the name is "list" and the whole map, api_name included, becomes the counters.
         diag.setApiName("unknown_api");
         if (simpleValues.containsKey("api_name")) {
            diag.setApiName(simpleValues.get("api_name"));
         }
         diag.setComponentCounters(simpleValues);
         asyncContext.setResult(diag);

      } catch (Exception e) {
         // Any failure while reading metrics becomes an InternalServerError.
         asyncContext.setError(new VapiErrorBuilder(InternalServerError.class).build());
      }
   }

   @Override
   public void clear(String opId, AsyncContext<Void> asyncContext) {
      try {
         // A null, empty or whitespace opId clears nothing, but the finally block still completes
         // the call.
         if (StringUtils.isBlank(opId)) {
            return;
         }
         DiagnosticsLoggerFactory.getInstance().clearLogger(ComponentType.API_CALL_PROFILE, opId);
      } catch (Exception e) {
         LOG.error(e, "Error while clearing diagnostics for opId={0}", opId);
      } finally {
         // Completing in finally means the caller always gets a null result; clearing failures are
         // only logged.
         asyncContext.setResult(null);
      }
   }

   @Override
   public void clearAll(AsyncContext<Void> asyncContext) {
      try {
         // Removes the metrics of every opId under the API call profile.
         DiagnosticsLoggerFactory.getInstance().clearLogger(ComponentType.API_CALL_PROFILE);
      } catch (Exception e) {
         LOG.error(e, "Error while clearing opId diagnostics");
      } finally {
         asyncContext.setResult(null);
      }
   }

   /**
    * Always fails with a generic Error.
    */
   @Override
   public void list(AsyncContext<Map<String, SampledValue>> asyncContext) {

      // Listing sampled values is not supported
      asyncContext.setError(new VapiErrorBuilder(
            com.vmware.vapi.std.errors.Error.class).build());
   }

   @Override
   public void getDiagnosticsValues(AsyncContext<String> asyncContext) {
      // The collector singleton's JSON string is passed through unchanged.
      String values = DiagnosticsValueCollector.getInstance().getDiagnosticValuesAsJsonString();
      asyncContext.setResult(values);
   }

   @Override
   public void garbageCollect(AsyncContext<Void> asyncContext) {
      // System.gc only asks the JVM to collect; the call completes right away with no result.
      System.gc();
      asyncContext.setResult(null);
   }

}

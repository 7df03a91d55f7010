// Stand-in for the absent com.vmware.contentinternal.diagnostics type ClsDiagnosticServiceProvider: only the members this project calls.
package com.vmware.contentinternal.diagnostics;

import java.util.Map;

import com.vmware.contentinternal.diagnostics.model.ApiCallDiagnostics;
import com.vmware.contentinternal.diagnostics.model.SampledValue;
import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the diagnostic service.
 */
public interface ClsDiagnosticServiceProvider {
   void clear(String opId, AsyncContext<Void> asyncContext);

   void clearAll(AsyncContext<Void> asyncContext);

   void garbageCollect(AsyncContext<Void> asyncContext);

   void get(String opId, AsyncContext<ApiCallDiagnostics> asyncContext);

   void getDiagnosticsValues(AsyncContext<String> asyncContext);

   void list(AsyncContext<Map<String, SampledValue>> asyncContext);

   void testEcho(String msg, AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext);

   void testDatabaseConnectivity(AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext);

   void testVirtualCenterConnectivity(AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext);

   void testInventoryServiceConnectivity(AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext);

   void testComponentManagerConnectivity(AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext);

   void testActivityFramework(AsyncContext<ClsDiagnosticServiceTypes.TestResult> asyncContext);
}

// Stand-in for the absent com.vmware.vcloud.activity.toolkit.audit type AuditableSimpleActivity: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.audit;

import java.util.concurrent.ExecutionException;

/**
 * An activity that posts an audit event when it ends; the executor calls one hook at completion.
 */
public interface AuditableSimpleActivity<R> {
   void postSuccessAuditEvent(R result);

   void postFailureAuditEvent(ExecutionException e);
}

// Stand-in for the absent com.vmware.vcenter.task type QuerySpec: only the members this project calls.
package com.vmware.vcenter.task;

import com.vmware.vapi.bindings.Structure;

/**
 * Filter of a task query.
 */
public class QuerySpec implements Structure {
   public QuerySpec() {
   }
}

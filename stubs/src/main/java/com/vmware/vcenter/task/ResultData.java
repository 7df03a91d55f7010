// Stand-in for the absent com.vmware.vcenter.task type ResultData: only the members this project calls.
package com.vmware.vcenter.task;

import com.vmware.vapi.bindings.Structure;

/**
 * Result of a task query.
 */
public class ResultData implements Structure {
   public ResultData() {
   }
}

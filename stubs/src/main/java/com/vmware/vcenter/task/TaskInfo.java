// Stand-in for the absent com.vmware.vcenter.task type TaskInfo: only the members this project calls.
package com.vmware.vcenter.task;

import com.vmware.vapi.bindings.Structure;

/**
 * Information about one task.
 */
public class TaskInfo implements Structure {
   public TaskInfo() {
   }
}

/*
 * Adds a vCenter as a two-phase task: phaseBegin hands the stored add spec to the vCenter manager
 * and registers the returned future under a fixed key. phaseAddVcenterResult then reads that
 * future and finishes the task with the vCenter id it yields.
 */
package com.vmware.cl.activities.vcenter;

import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import org.springframework.beans.factory.annotation.Autowired;

public class ClaasAddVcenterActivity extends SimpleTaskActivity<String> {

	private static final String ADD_VCENTER_FUTURE = "add-vcenter-future";

	private static final ClaasAddVcenterActivity PHASES = Phases.of(ClaasAddVcenterActivity.class);

	@Autowired
	private ClaasVcenterManager vcenterManager;

	private VcenterTypes.AddSpec addSpec;

	public ClaasAddVcenterActivity(VcenterTypes.AddSpec addSpec) {
		super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId(), "com.vmware.content.admin.vcloudair.Vcenter.Add", null);
		this.addSpec = addSpec;
	}

	public Phase phaseBegin() {
		// The key registered here must match the one read in phaseAddVcenterResult.
		registerFuture(ADD_VCENTER_FUTURE, vcenterManager.addVcenter(addSpec));
		return PHASES.phaseAddVcenterResult();
	}

	public Phase phaseAddVcenterResult() {
		final String vcenterId = getUncheckedFutureResult(ADD_VCENTER_FUTURE);
		return finish(vcenterId);
	}
}

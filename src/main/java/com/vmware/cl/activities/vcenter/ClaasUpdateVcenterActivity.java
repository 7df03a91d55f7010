/*
 * Applies an update spec to a managed vCenter as a task, following the same flow as removal.
 * validate throws NotFound for an id the manager does not report holding. phaseBegin passes the id
 * and spec to the manager and registers the future under a fixed key, and phaseUpdateVcenterResult
 * reads it and finishes without a value.
 */
package com.vmware.cl.activities.vcenter;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import org.springframework.beans.factory.annotation.Autowired;

public class ClaasUpdateVcenterActivity extends SimpleTaskActivity<Void> implements SimpleActivityValidator {

	private static final String UPDATE_VCENTER_FUTURE = "update-vcenter-future";

	private static final ClaasUpdateVcenterActivity PHASES = Phases.of(ClaasUpdateVcenterActivity.class);

	@Autowired
	private ClaasVcenterManager vcenterManager;

	private String vcenterId;

	private VcenterTypes.UpdateSpec updateSpec;

	public ClaasUpdateVcenterActivity(String vcenterId, VcenterTypes.UpdateSpec updateSpec) {
		super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId(), "com.vmware.content.admin.vcloudair.Vcenter.Update", null);
		this.vcenterId = vcenterId;
		this.updateSpec = updateSpec;
	}

	@Override
	public void validate() {
		if (!vcenterManager.hasVcenter(vcenterId)) {
			throw VapiErrorBuilder.build(NotFound.class, MessageKeys.invalid_vcenter_server_id_not_managed, vcenterId);
		}
	}

	public Phase phaseBegin() {
		// The id and spec captured in the constructor are passed unchanged, and the future key
		// must match the one read in the next phase.
		registerFuture(UPDATE_VCENTER_FUTURE, vcenterManager.updateVcenter(vcenterId, updateSpec));
		return PHASES.phaseUpdateVcenterResult();
	}

	public Phase phaseUpdateVcenterResult() {
		// The future's value is not used; the task only needs the update to complete before it
		// finishes.
		getUncheckedFutureResult(UPDATE_VCENTER_FUTURE);
		return finish();
	}
}

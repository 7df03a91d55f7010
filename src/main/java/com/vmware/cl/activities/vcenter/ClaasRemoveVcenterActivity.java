/*
 * Removes a managed vCenter as a task. validate throws NotFound when the manager does not report
 * holding the id. phaseBegin starts the removal and registers its future under a fixed key, and
 * phaseRemoveVcenterResult reads that future and finishes with no value.
 */
package com.vmware.cl.activities.vcenter;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import org.springframework.beans.factory.annotation.Autowired;

public class ClaasRemoveVcenterActivity extends SimpleTaskActivity<Void> implements SimpleActivityValidator {

	private static final String REMOVE_VCENTER_FUTURE = "remove-vcenter-future";

	private static final ClaasRemoveVcenterActivity PHASES = Phases.of(ClaasRemoveVcenterActivity.class);

	@Autowired
	private ClaasVcenterManager vcenterManager;

	private String vcenterId;

	public ClaasRemoveVcenterActivity(String vcenterId) {
		super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId(), "com.vmware.content.admin.vcloudair.Vcenter.Remove", null);
		this.vcenterId = vcenterId;
	}

	@Override
	public void validate() {
		// Membership is judged by the manager alone, and the error carries the rejected id as its
		// message argument.
		if (!vcenterManager.hasVcenter(vcenterId)) {
			throw VapiErrorBuilder.build(NotFound.class, MessageKeys.invalid_vcenter_server_id_not_managed, vcenterId);
		}
	}

	public Phase phaseBegin() {
		registerFuture(REMOVE_VCENTER_FUTURE, vcenterManager.removeVcenter(vcenterId));
		return PHASES.phaseRemoveVcenterResult();
	}

	public Phase phaseRemoveVcenterResult() {
		// The returned value is discarded because the task yields Void; the call only consumes the
		// registered removal future before finishing.
		getUncheckedFutureResult(REMOVE_VCENTER_FUTURE);
		return finish();
	}
}

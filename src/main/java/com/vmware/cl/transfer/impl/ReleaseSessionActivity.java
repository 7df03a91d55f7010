/*
 * Releases one transfer session as a two-phase activity. phaseBegin starts the asynchronous
 * releaseSession call on the transfer service, registers its future under a fixed key and names
 * phaseComplete as the next phase. phaseComplete then collects that result and finishes. The
 * session id is the activity's entity id, supplied through the two-argument constructor, and a
 * failed release is logged without failing the activity.
 */
package com.vmware.cl.transfer.impl;

import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity called for releasing a transfer session.
 */
public class ReleaseSessionActivity extends SimpleActivity<Void> {
	private static final Logger logger = LoggerFactory.getLogger(ReleaseSessionActivity.class);
	private static final ReleaseSessionActivity PHASES = Phases.of(ReleaseSessionActivity.class);

	/**
	 * Key linking the future registered in phaseBegin to the lookup in phaseComplete; both phases
	 * must use the same string.
	 */
	private static final String RELEASE_TRANSFER_SESSION_FUTURE = "release-transfer-session-future";

	@Autowired
	@Qualifier("clTransferService")
	private TransferService transferService;

	public ReleaseSessionActivity() {
	}

	public ReleaseSessionActivity(final URI handle, final URI sessionId) {
		super(handle, sessionId);
	}

	@Override
	public Phase phaseBegin() {
		// The entity id given to the constructor is the session id, passed to the service as a
		// string.
		final String transferSessionId = getEntityIdAsUri().toString();
		logger.trace("Start releasing transfer session {}", transferSessionId);
		final AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<Void>();
		transferService.releaseSession(transferSessionId, asyncCallback);
		registerFuture(RELEASE_TRANSFER_SESSION_FUTURE, asyncCallback);
		return PHASES.phaseComplete();
	}

	public Phase phaseComplete() {
		final String transferSessionId = getEntityIdAsUri().toString();
		try {
			getFutureResult(RELEASE_TRANSFER_SESSION_FUTURE);
		} catch (ExecutionException e) {
			Throwable cause = ExceptionUtils.unwrap(e);
			logger.warn("Failed to release transfer session {}", transferSessionId, cause);
		}
		logger.debug("transfer session {} has been released", transferSessionId);
		return finish();
	}
}

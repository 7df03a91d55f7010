/*
 * Queues the release of a transfer session as a ReleaseSessionActivity on the shared activity
 * executor and returns the submission's future without waiting. The activity gets a freshly
 * generated handle plus the session id, and its phaseComplete logs a failed release rather than
 * rethrowing it.
 */
package com.vmware.cl.transfer.impl;

import com.vmware.cl.transfer.TransferSessionCleaner;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link TransferSessionCleaner}
 */
@Service
public class TransferSessionCleanerImpl implements TransferSessionCleaner {
	private static final Logger logger = LoggerFactory.getLogger(TransferSessionCleanerImpl.class);

	@Autowired
	private SimpleActivityExecutor executor;

	@Override
	public Future<Void> releaseSession(final URI sessionId) {
		logger.debug("queueing release of transfer session {}",sessionId);
		ReleaseSessionActivity releaseSessionActivity = new ReleaseSessionActivity(ClsIdUtils.generateActivityHandle(),sessionId);
		// sessionId is not checked here and reaches the activity constructor as given.
		return executor.submit(releaseSessionActivity);
	}
}

package com.vmware.cl.transfer;

import java.net.URI;
import java.util.concurrent.Future;

/**
 * This Interface is for releasing the transfer session to release related resources
 */
public interface TransferSessionCleaner {

	/**
	 * Release the session to release related resources.
	 *
	 * @param sessionId session id
	 * @return clean transfer session future (no future needed for now)
	 */
	Future<Void> releaseSession(final URI sessionId);

}

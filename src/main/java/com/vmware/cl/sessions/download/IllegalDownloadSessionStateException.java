/*
 * Signals that an operation was attempted on a download session whose current state is not among
 * the states allowed for that operation. It carries the operation name, the allowed states, the
 * actual state and a reason, so callers can inspect the failure without parsing the message.
 */
package com.vmware.cl.sessions.download;

import java.util.Set;

public class IllegalDownloadSessionStateException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	private final String operationName;
	private final Set<DownloadSessionState> validStates;
	private final DownloadSessionState actualState;
	private final String reason;

	public IllegalDownloadSessionStateException(String operationName, Set<DownloadSessionState> validStates,
			DownloadSessionState actualState, String reason) {
		// The reason is kept only in its field and not in the message. For example, renew with
		// valid {ACTIVE} and actual CANCELLED names renew, 'CANCELLED' and the set's toString.
		super("The operation " + operationName + " cannot be invoked on the session in its current state: '"
				+ actualState + "'. It's only allowed in the following states : " + validStates);
		this.operationName = operationName;
		this.validStates = validStates;
		this.actualState = actualState;
		this.reason = reason;
	}

	public String getOperationName() {
		return operationName;
	}

	public Set<DownloadSessionState> getValidStates() {
		return validStates;
	}

	public DownloadSessionState getActualState() {
		return actualState;
	}

	public String getReason() {
		return reason;
	}

}

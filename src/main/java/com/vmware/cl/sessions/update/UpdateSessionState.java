/*
 * Lifecycle states an update session can be in.
 */
package com.vmware.cl.sessions.update;

public enum UpdateSessionState {
   ACTIVE,
   CANCELLED,
   COMMIT_REQUESTED,
   COMMITTED,
   ERROR
}

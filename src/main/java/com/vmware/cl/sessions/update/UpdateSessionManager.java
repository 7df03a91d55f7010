package com.vmware.cl.sessions.update;

import java.net.URI;
import java.util.concurrent.Future;

/**
 * {@link UpdateSessionManager} manages the file bits for a particular
 * library item.
 */
public interface UpdateSessionManager {
   /**
    * The outcome is read from the returned Future, not from a return value. Failures come out
    * through that Future.
    */
   Future<Void> manageFiles( URI libraryItem, ItemVersionSpec iSpec, FileVersionSpec fSpec);
}

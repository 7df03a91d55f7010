package com.vmware.cl.deletion;

import java.net.URI;
import java.util.List;

/**
 * DeletionManager supposes to be the delete operation entry point, utilized by other services.
 */
public interface DeletionManager {

   /**
    * Schedules the deletion of the given files of a library item.
    *
    * @param libraryId Library UUID.
    * @param libraryItemId Library item UUID.
    * @param files Unique names of the files to be deleted.
    */
   void scheduleFileDeletions(URI libraryId, URI libraryItemId, List<String> files);

   /**
    * Schedules tasks to delete the cleanable orphan files from the backing storage and
    * database.
    */
   void purgeOrphanFiles();
}

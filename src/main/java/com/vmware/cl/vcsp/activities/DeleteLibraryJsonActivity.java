/*
 * Deletes a library's JSON files from storage as a two-phase asynchronous activity. The first
 * phase, marked exclusive, starts the storage deletion and registers its future under a fixed key
 * without waiting on it. The second phase reads that future back under the same key. It finishes
 * with the unwrapped cause if the deletion failed, and finishes normally otherwise.
 */
package com.vmware.cl.vcsp.activities;

import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.vcloud.activity.toolkit.annotation.ExclusiveActivityPhase;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteLibraryJsonActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(DeleteLibraryJsonActivity.class);
   /**
    * Phase methods are called on PHASES when a phase returns the next step, rather than on this
    * instance.
    */
   private static final DeleteLibraryJsonActivity PHASES =
         Phases.of(DeleteLibraryJsonActivity.class);
   /**
    * The key links the future registered in the first phase to the lookup in the second, so both
    * phases must use this same string.
    */
   private static final String DELETE_JSON_FUTURE = "delete-json-future";

   @Autowired
   StorageService storageService;

   private URI libraryId;

   public DeleteLibraryJsonActivity() {
   }

   public DeleteLibraryJsonActivity(URI libraryId) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);
      this.libraryId = libraryId;
   }

   @Override
   public Phase phaseBegin() {
      return PHASES.phaseDeleteJsonFilesPhase();
   }

   @SuppressWarnings("unused")
   @ExclusiveActivityPhase
   Phase phaseDeleteJsonFilesPhase() {
      logger.info("Deleting json files for library {}", libraryId);

      Future<?> future = storageService.deleteLibraryJsonFiles(libraryId);
      registerFuture(DELETE_JSON_FUTURE, future);

      // The deletion is not awaited here; its result is collected by the next phase.
      return PHASES.phaseDeleteJsonFilesComplete();
   }

   @SuppressWarnings("unused")
   Phase phaseDeleteJsonFilesComplete() {
      try {
         getFutureResult(DELETE_JSON_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Unable to delete json files for library {}.", libraryId, e.getCause());
         return finish(ExceptionUtils.unwrap(e));
      }
      logger.info("Finished deleting json files for library {}", libraryId);
      return finish();
   }

}

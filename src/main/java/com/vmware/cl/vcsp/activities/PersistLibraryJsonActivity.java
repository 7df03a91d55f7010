/*
 * Writes a library's lib.json to storage and, when asked, its item-level JSON files too, as a
 * chain of asynchronous phases. The exclusive first phase reads the library from the VCSP server,
 * serializes it with Jackson and starts the storage write. The next phase waits for that write and
 * either finishes or, if generateLibraryItemsJson is set, moves on. The item files are written by
 * a separate PersistLibraryItemJsonActivity submitted to the executor, and the final phase waits
 * on that activity's future. Each wait finishes the activity with the unwrapped cause on
 * ExecutionException, so a failed lib.json write means the item files are never started.
 */
package com.vmware.cl.vcsp.activities;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.server.VcspServer;
import com.vmware.vcloud.activity.toolkit.annotation.ExclusiveActivityPhase;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PersistLibraryJsonActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(PersistLibraryJsonActivity.class);
   private static final PersistLibraryJsonActivity PHASES =
         Phases.of(PersistLibraryJsonActivity.class);
   /**
    * Each future has its own key so the two registrations in one activity do not overwrite each
    * other.
    */
   private static final String PERSIST_LIBRARY_JSON_FUTURE = "persist-library-json-future";
   private static final String PERSIST_LIBRARY_ITEM_JSON_FUTURE =
         "persist-library-item-json-future";

   @Autowired
   private VcspServer vcspServer;

   @Autowired
   private ObjectMapper objectMapper;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private StorageService storageService;

   private URI libraryId;
   /**
    * Set only by the two-argument constructor; when false the activity stops after lib.json.
    */
   private boolean generateLibraryItemsJson;

   public PersistLibraryJsonActivity() {
   }

   public PersistLibraryJsonActivity(URI libraryId, boolean generateLibraryItemsJson) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);
      this.libraryId = libraryId;
      this.generateLibraryItemsJson = generateLibraryItemsJson;
   }

   @Override
   public Phase phaseBegin() {
      return PHASES.phasePersistLibraryJsonFiles();
   }

   @SuppressWarnings("unused")
   @ExclusiveActivityPhase
   Phase phasePersistLibraryJsonFiles() {

      VcspLibrary vcspLib = vcspServer.getLibrary(libraryId);

      byte[] libJsonBytes = null;
      
      try {
         // Serialization runs synchronously inside the phase, and an IOException finishes the
         // activity with that exception before any storage write starts.
         libJsonBytes = objectMapper.writeValueAsBytes(vcspLib);
      } catch (IOException e) {
         logger.error("Error getting json bytes for library {}", libraryId, e);
         return finish(e);
      }

      logger.info("Persisting lib.json file for library {}", libraryId);

      // The file is always named lib.json; its completion is only checked in the next phase.
      Future<Void> future = storageService.writeFile(libraryId, null, libJsonBytes, "lib.json");
      registerFuture(PERSIST_LIBRARY_JSON_FUTURE, future);

      return PHASES.phasePersistLibraryJsonComplete();
   }

   @SuppressWarnings("unused")
   Phase phasePersistLibraryJsonComplete() {
      try {
         getFutureResult(PERSIST_LIBRARY_JSON_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Unable to persist library lib.json file for library {}.", libraryId, e.getCause());
         return finish(ExceptionUtils.unwrap(e));
      }
      logger.info("Finished persisting lib.json file for library {}", libraryId);

      // This branch is reached only after a successful lib.json write, because a failure already
      // returned above.
      if (generateLibraryItemsJson) {
         return PHASES.phasePersistLibraryItemJsonFiles();
      }

      return finish();
   }

   @SuppressWarnings("unused")
   Phase phasePersistLibraryItemJsonFiles() {
      logger.info("Persisting items.json, item.json files for library {}", libraryId);
      PersistLibraryItemJsonActivity persistLibItemJsonActivity =
            new PersistLibraryItemJsonActivity(libraryId);
      // The item JSON work runs as its own activity under the executor; this activity only keeps
      // its future and waits on it in the next phase.
      Future<?> future = executor.submit(persistLibItemJsonActivity);

      registerFuture(PERSIST_LIBRARY_ITEM_JSON_FUTURE, future);

      return PHASES.phasePersistLibraryItemJsonComplete();
   }

   @SuppressWarnings("unused")
   Phase phasePersistLibraryItemJsonComplete() {
      try {
         // A failure inside the child activity surfaces here as an ExecutionException and is
         // unwrapped the same way as a failed lib.json write.
         getFutureResult(PERSIST_LIBRARY_ITEM_JSON_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Unable to persist library item.json/items.json file for library {}.", libraryId,
               e.getCause());
         return finish(ExceptionUtils.unwrap(e));
      }
      logger.info("Finished persisting items.json, item.json file for library {}", libraryId);
      return finish();
   }

}

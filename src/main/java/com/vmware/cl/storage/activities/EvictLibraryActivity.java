/*
 * Evicts the content of every item in a subscribed library by running one
 * EvictLibraryItemContentActivity per item through the executor. initTargetName loads the library
 * entity, and phaseBegin then checks that this library is subscribed. phaseGetEvictItems builds
 * the list of child activities from the repository, phaseEvictItemLoop submits them at most five
 * per pass, and phaseCompletion ends with the cause of a failed child. For 12 items, the passes
 * submit 5, 5 and 2 children before completion.
 */
package com.vmware.cl.storage.activities;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@PropagateCancelation
public class EvictLibraryActivity extends SimpleTaskActivity<Void> implements AuditableSimpleActivity<Void> {
   private static final EvictLibraryActivity PHASES = Phases.of(EvictLibraryActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(EvictLibraryActivity.class);

   /**
    * Cap on child activities submitted in one pass of phaseEvictItemLoop.
    */
   private static final int MAX_SUBMISSIONS = 5;

   /**
    * Filled by phaseGetEvictItems and drained from the front by phaseEvictItemLoop.
    */
   @Transient
   private List<EvictLibraryItemContentActivity> evictionItems;

   @Autowired
   private LibraryItemRepository libraryItemRepository;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   @Autowired
   private IdUtilityService idUtilityService;

   private LibraryEntity library;
   private URI libraryId;

   public EvictLibraryActivity() {
   }

   public EvictLibraryActivity(URI libraryId) {
      // The task type string matches the value returned by getTaskType.
      super(ClsIdUtils.generateActivityHandle(), libraryId, "com.vmware.content.Library.DeleteContent", null);
      this.libraryId = libraryId;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryMoref(libraryId));
   }

   @Override
   public void initTargetName() {
      // The library found here is kept in a field and checked again in phaseBegin.
      library = libraryValidator.checkLibraryExists(getEntityIdAsUri());
      setTargetName(library.getName());
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.Library.DeleteContent";
   }

   @Override
   public boolean isCancelable() {
      return true;
   }
   
   /**
    * Throws instead of finishing; it is called only at the start of phaseGetEvictItems.
    */
   private void cancelIfRequired() {
      if (isCanceled()) {
         logger.info("Library eviction cancelled.");
         throw new CancellationException();
      }
   }

   /**
    * Both audit hooks are empty, so eviction of a whole library posts no audit event from this
    * class.
    */
   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {

   }
   @Override
   public void postSuccessAuditEvent(Void result) {

   }

   @Override
   public Phase phaseBegin() {
      libraryValidator.checkLibraryIsSubscribed(library, true);
      return PHASES.phaseGetEvictItems();
   }

   public Phase phaseGetEvictItems() {
      cancelIfRequired();

      // A library with no items yields an empty list, and the loop then goes straight to
      // completion.
      List<LibraryItemModel> items = libraryItemRepository.findByLibraryId(getEntityIdAsUri());

      evictionItems = new LinkedList<>();
      for (LibraryItemModel item : items) {
         evictionItems.add(new EvictLibraryItemContentActivity(item.getId()));
      }

      return PHASES.phaseEvictItemLoop();
   }

   public Phase phaseEvictItemLoop() {
      // The budget resets each time this phase is entered, so each pass submits at most
      // MAX_SUBMISSIONS children.
      int availableSubmissions = MAX_SUBMISSIONS;

      String futureHandle;
      while (!evictionItems.isEmpty()) {
         if (availableSubmissions <= 0) {
            logger.debug("EvictItemLoop reached maximum submissions. Looping around again after the"
                  + "submissions finish.");
            return PHASES.phaseEvictItemLoop();
         }

         availableSubmissions--;
         // A random handle gives every child future its own key, so phaseCompletion can collect
         // them all.
         futureHandle = UUID.randomUUID().toString();
         // Removing the head means each item is submitted exactly once across passes.
         registerFuture(futureHandle, simpleExecutor.submit(evictionItems.remove(0)));
      }

      return PHASES.phaseCompletion();
   }

   public Phase phaseCompletion() {
      // The first failed child ends the activity with its unwrapped cause, and later futures are
      // not inspected.
      for (String futureHandle : getCompletedFutures()) {
         try {
            getFutureResult(futureHandle);
         } catch (ExecutionException e) {
            logger.warn("Eviction of library item failed."); 
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      logger.info("Eviction of library {} completed.", getEntityIdAsUri());
      return finish();
   }
}

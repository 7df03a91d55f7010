/*
 * Deletes one subscriber library item by submitting a DeleteLibraryItemActivity to the executor
 * and reading its future in a second phase. If the child fails, its unwrapped cause becomes this
 * activity's error; otherwise the activity finishes without error.
 */
package com.vmware.cl.vcsp.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.DeleteLibraryItemActivity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subscription service implementation:
 * <p>
 * This activity deletes a subscriber library item.
 */
@TransientActivity
public class VcspDeleteActivity extends SimpleActivity<Void> {

   private static final VcspDeleteActivity PHASES = Phases.of(VcspDeleteActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(VcspDeleteActivity.class);

   /**
    * Key pairing the delete future registered in phaseDeleteLibraryItem with the read in
    * phaseCompletion.
    */
   private static final String VCSP_DELETE_LIBRARY_ITEM = "vcsp-delete-library-item";

   @Autowired
   private SimpleActivityExecutor executor;

   private URI libraryId;
   private URI subscriberItemId;

   public VcspDeleteActivity() {

   }

   /**
    * libraryId is the superclass entity id and appears only in logs; subscriberItemId is the item
    * actually deleted.
    */
   public VcspDeleteActivity(URI libraryId, URI subscriberItemId) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);

      this.libraryId = libraryId;
      this.subscriberItemId = subscriberItemId;
   }

   @Override
   public Phase phaseBegin() {
      return PHASES.phaseDeleteLibraryItem();
   }

   /**
    * The log runs before the asserts, so it can print null ids that the asserts then reject.
    */
   Phase phaseDeleteLibraryItem() {
      logger.info("Deleting library item {} from library {}", subscriberItemId, libraryId);
      assert libraryId != null :  "Library ID should be populated here";
      assert subscriberItemId != null : "Subscriber Item ID should be populated here";
      DeleteLibraryItemActivity itemDeleteActivity = new DeleteLibraryItemActivity(subscriberItemId);
      ListenableFuture<Void> future = executor.submit(itemDeleteActivity);
      registerFuture(VCSP_DELETE_LIBRARY_ITEM, future);
      return PHASES.phaseCompletion();
   }

   /**
    * An ExecutionException means the child delete failed; it is logged at warn and its unwrapped
    * cause becomes the result.
    */
   Phase phaseCompletion() {
      try {
         this.<Void>getFutureResult(VCSP_DELETE_LIBRARY_ITEM);
      } catch (ExecutionException e) {
         logger.warn("Deleting files from library item {} in library {} failed.", subscriberItemId, libraryId);
         return finish(ExceptionUtils.unwrap(e));
      }
      return finish();
   }
}

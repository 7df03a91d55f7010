/*
 * Creates a subscriber library item that mirrors a publisher item, as a chain of child activities
 * submitted to the executor. A CreateLibraryItemActivity builds the item from the publisher's
 * name, description, type, version, metadata generation number and href. The returned item id
 * drives a VcspUpdateActivity. Each child's future is read in the following phase. Every phase
 * checks for cancellation by throwing CancellationException. When the activity is canceled after
 * the item exists, phaseFinally deletes the item and ends with a CancellationException.
 */
package com.vmware.cl.vcsp.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.CreateLibraryItemActivity;
import com.vmware.cl.activities.DeleteLibraryItemActivity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.content.library.ItemModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subscription service implementation:
 * <p>
 * This activity is responsible for the creation of an Subscriber Item within an associated Library.
 * Each subscriber item is associated with a Publisher.
 */
@PropagateCancelation
@TransientActivity
public class VcspCreateActivity extends SimpleActivity<Void> {

   private static final VcspCreateActivity PHASES = Phases.of(VcspCreateActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(VcspCreateActivity.class);

   /**
    * Keys pairing each registered child future with the phase that reads it.
    */
   private static final String VCSP_CREATE_LIBRARY_ITEM = "vcsp-create-library-item";
   private static final String VCSP_UPDATE_FUTURE = "vcsp-update";
   private static final String CLEANUP_FUTURE = "cleanup-future";

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Set only once the create activity returns an id; while it is null, cancellation has nothing
    * to delete.
    */
   private URI libraryItemId;
   private URI libraryId;
   private URI sourceLibraryItemId;
   private VcspLibraryItem publisherItem;

   public VcspCreateActivity() {

   }

   /**
    * libraryId is both the superclass entity id and the library the new item is placed in.
    */
   public VcspCreateActivity(URI libraryId, VcspLibraryItem publisherItem) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);

      this.libraryId = libraryId;
      this.publisherItem = publisherItem;
   }

   /**
    * Returning true lets cancellation be requested; cancelIfRequested then detects it through
    * isCanceled.
    */
   @Override
   public boolean isCancelable() {
      return true;
   }

   /**
    * Throwing ends the current phase with a CancellationException, which is the error type
    * phaseFinally checks for before cleaning up.
    */
   private void cancelIfRequested() {
      if (this.isCanceled()) {
         logger.info("VcspCreateActivity cancelled.");
         throw new CancellationException();
      }
   }

   @Override
   public Phase phaseBegin() {
      assert libraryId != null : "Library ID should be populated here";
      assert publisherItem != null : "Publisher Item should be populated here";
      return PHASES.phaseCreateLibraryItem();
   }

   public Phase phaseCreateLibraryItem() {
      cancelIfRequested();

      // URI.create throws IllegalArgumentException if the publisher id is not a valid URI.
      sourceLibraryItemId = URI.create(publisherItem.getId());
      // To fill-in the name, description and type of the library item
      ItemModel libraryItem = getLibraryItemSpec();

      CreateLibraryItemActivity activity = new CreateLibraryItemActivity(ClsIdUtils.generateActivityHandle().toString(),
            libraryItem, sourceLibraryItemId, Long.valueOf(publisherItem.getVersion()),
            publisherItem.getMetadataGenerationNum(), publisherItem.getSelfHref());


      ListenableFuture<String> createLibraryItemFuture = executor.submit(activity);

      registerFuture(VCSP_CREATE_LIBRARY_ITEM, createLibraryItemFuture);
      return PHASES.phaseCreateLibraryItemResult();
   }

   /**
    * A failed child surfaces as ExecutionException and its unwrapped cause becomes this activity's
    * error. The id is stored before the cancel check, so a cancellation here still lets
    * phaseFinally delete the new item.
    */
   public Phase phaseCreateLibraryItemResult() {
      try {
         libraryItemId = URI.create(this.<String>getFutureResult(VCSP_CREATE_LIBRARY_ITEM));
         cancelIfRequested();
         VcspUpdateActivity activity =
               new VcspUpdateActivity(libraryId, publisherItem, libraryItemId, false);

         // Submit an update activity for the created library item
         registerFuture(VCSP_UPDATE_FUTURE, executor.submit(activity));
         return PHASES.phaseGetVcspUpdateResult();
      } catch (ExecutionException e) {
         logger.error("Creation of library item in library {} failed.", libraryId);
         return finish(ExceptionUtils.unwrap(e));
      }
   }

   public Phase phaseGetVcspUpdateResult() {
      // A cancellation found here leaves libraryItemId set, so phaseFinally removes the created
      // item.
      cancelIfRequested();
      try {
         this.<Void>getFutureResult(VCSP_UPDATE_FUTURE);
         return finish();
      } catch (ExecutionException e) {
         logger.error("Update of library item in library {} failed.", libraryId);
         return finish(ExceptionUtils.unwrap(e));
      }
   }

   /**
    * Cleanup runs only when three conditions hold: the activity is canceled, the error is a
    * CancellationException, and an item id exists. For example, a cancel before the create
    * returned leaves the id null and falls through to super. Create or update failures that finish
    * with an unwrapped error keep whatever item exists.
    */
   @Override
   public Phase phaseFinally() {
      Throwable error = getError();
      if (isCanceled() && error instanceof CancellationException) {
         // Delete the Library Item as part of the cleanup
         if (libraryItemId != null) {
            DeleteLibraryItemActivity deleteLibItem = new DeleteLibraryItemActivity(libraryItemId);
            ListenableFuture<?> future = executor.submit(deleteLibItem);
            registerFuture(CLEANUP_FUTURE, future);
            return PHASES.phaseCancellationComplete();
         }
      }
      return super.phaseFinally();
   }

   /**
    * Waits for the delete to complete, then ends with a new CancellationException whatever the
    * delete returned.
    */
   public Phase phaseCancellationComplete() {
      getUncheckedFutureResult(CLEANUP_FUTURE);
      return finish(new CancellationException());
   }

   /**
    * Only the name, description and type are copied from the publisher; the version and href go to
    * the create activity separately.
    */
   private ItemModel getLibraryItemSpec() {
      ItemModel libraryItem = new ItemModel();
      libraryItem.setName(publisherItem.getName());
      libraryItem.setDescription(publisherItem.getDescription());
      libraryItem.setType(publisherItem.getType());
      libraryItem.setLibraryId(libraryId.toString());
      return libraryItem;
   }
}

/*
 * Removes one tag, identified by its key, from a content library item as a tracked task. The
 * constructor stores the item id and the key. initTarget turns the id into a managed object
 * reference, and initTargetName loads the item, failing through the validator if it does not
 * exist. phaseBegin then rejects the request when the owning library is subscribed, and only after
 * that does phaseRemoveTag delete the tag. phaseBegin reads the item that initTargetName stored,
 * so initTargetName has to run first.
 */
package com.vmware.cl.activities;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

public class RemoveLibraryItemTagActivity extends SimpleTaskActivity<Void> {

   private static final RemoveLibraryItemTagActivity PHASES =
         Phases.of(RemoveLibraryItemTagActivity.class);

   private String key;

   @Autowired
   private TaggingService taggingService;

   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private LibraryItemValidator libraryItemValidator;
   @Autowired
   private IdUtilityService idUtilityService;

   private LibraryItemModel libraryItem;
   private URI libraryItemId;

   public RemoveLibraryItemTagActivity() {
   }

   public RemoveLibraryItemTagActivity(URI libraryItemId, String key) {
      // The task type string passed here is the same literal that getTaskType returns; changing
      // one without the other would make them disagree.
      super(ClsIdUtils.generateActivityHandle(), libraryItemId,
            "com.vmware.content.LibraryItem.RemoveTag", null);
      this.key = key;
      this.libraryItemId = libraryItemId;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryItemMoref(libraryItemId));
   }

   @Override
   public void initTargetName() {
      this.libraryItem = libraryItemValidator.checkLibraryItemExists(getEntityIdAsUri());
      setTargetName(libraryItem.getName());
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.LibraryItem.RemoveTag";
   }

   public Phase phaseBegin() {
      LibraryEntity library = libraryValidator.checkLibraryExists(libraryItem.getLibraryId());
      libraryValidator.checkLibraryIsNotSubscribed(library);
      return PHASES.phaseRemoveTag();
   }

   public Phase phaseRemoveTag() {
      URI libraryItemId = getEntityIdAsUri();
      taggingService.remove(libraryItemId, this.key);
      return finish();
   }
}

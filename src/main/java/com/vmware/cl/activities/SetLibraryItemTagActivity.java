/*
 * Sets a tag, a key and value pair, on a content library item as a tracked task. initTarget maps
 * the stored item id to a managed object reference. initTargetName loads the item through the
 * validator, failing if it is missing, and keeps it for later. phaseBegin loads the owning library
 * and refuses subscribed libraries before phaseUpdateTag writes the tag. Because phaseBegin reads
 * the item stored by initTargetName, that method must run before the phases.
 */
package com.vmware.cl.activities;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.tagging.Tag;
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

public class SetLibraryItemTagActivity extends SimpleTaskActivity<Void> {

   private static final SetLibraryItemTagActivity PHASES =
         Phases.of(SetLibraryItemTagActivity.class);

   private String key;
   private String value;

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

   public SetLibraryItemTagActivity() {
   }

   public SetLibraryItemTagActivity(URI libraryItemId, String key,
         String value) {
      // The same task type literal appears in getTaskType; the two need to stay identical.
      super(ClsIdUtils.generateActivityHandle(), libraryItemId,
            "com.vmware.content.LibraryItem.SetTag", null);
      this.key = key;
      this.value = value;
      this.libraryItemId = libraryItemId;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryItemMoref(this.libraryItemId));
   }

   @Override
   public void initTargetName() {
      this.libraryItem = libraryItemValidator.checkLibraryItemExists(getEntityIdAsUri());
      setTargetName(libraryItem.getName());
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.LibraryItem.SetTag";
   }

   public Phase phaseBegin() {
      LibraryEntity library = libraryValidator.checkLibraryExists(
            libraryItem.getLibraryId());
      libraryValidator.checkLibraryIsNotSubscribed(library);
      return PHASES.phaseUpdateTag();
   }

   public Phase phaseUpdateTag() {
      URI libraryItemId = getEntityIdAsUri();
      // The item is addressed by the activity's entity id, which the constructor set from
      // libraryItemId, rather than through the stored model.
      taggingService.set(libraryItemId, new Tag(this.key, this.value));
      return finish();
   }
}

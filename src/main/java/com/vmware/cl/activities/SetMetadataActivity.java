/*
 * Writes a list of metadata entries onto an entity in one phase, sending them to the item metadata
 * store when isItem is set and to the general store otherwise. Unlike RemoveMetadataActivity,
 * errors from either store are not wrapped here and propagate unchanged.
 */
package com.vmware.cl.activities;

import com.vmware.cl.metadata.ItemMetadataService;
import com.vmware.cl.metadata.Metadata;
import com.vmware.cl.metadata.MetadataService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class SetMetadataActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(SetMetadataActivity.class);

   @Autowired
   private MetadataService metadataService;
   @Autowired
   private ItemMetadataService itemMetadataService;

   private List<Metadata> metadataList;
   private boolean isItem;

   public SetMetadataActivity() {
   }

   public SetMetadataActivity(URI entityId, List<Metadata> metadataList) {
      // Defaults to the general metadata store by passing isItem as false.
      this(entityId, metadataList, false);
   }

   public SetMetadataActivity(URI entityId, List<Metadata> metadataList, boolean isItem) {
      super(ClsIdUtils.generateActivityHandle(), entityId);
      this.metadataList = metadataList;
      this.isItem = isItem;
   }

   @Override
   public Phase phaseBegin() {
      URI entityId = getEntityIdAsUri();
      logger.debug("Setting metadata {} on entity {}", metadataList, entityId);
      // The whole list goes to one store in a single call; the choice of store is fixed by the
      // constructor.
      if (isItem) {
         itemMetadataService.set(entityId, metadataList);
      } else {
         metadataService.set(entityId, metadataList);
      }
      return finish();
   }
}

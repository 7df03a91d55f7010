/*
 * Removes metadata from an entity, either a named set of keys or everything, and chooses between
 * two metadata stores. phaseBegin picks the phase from keys: null means remove all, and any
 * non-null list, including an empty one, goes to key-by-key removal. isItem is fixed at
 * construction and sends the call to the item metadata store instead of the general one. Both
 * phases turn any failure from the store into an InternalServerError that carries the keys and
 * entity id, and then finish.
 */
package com.vmware.cl.activities;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.metadata.ItemMetadataService;
import com.vmware.cl.metadata.MetadataService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class RemoveMetadataActivity extends SimpleActivity<Void> {

   private static final RemoveMetadataActivity PHASES = Phases.of(RemoveMetadataActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(RemoveMetadataActivity.class);

   @Autowired
   private MetadataService metadataService;
   @Autowired
   private ItemMetadataService itemMetadataService;

   private List<String> keys;
   private boolean isItem;

   public RemoveMetadataActivity() {
   }

   /**
    * Defaults isItem to false, so metadata goes to the general store rather than the item store.
    */
   public RemoveMetadataActivity(URI entityId, List<String> keys) {
      this(entityId, keys, false);
   }

   public RemoveMetadataActivity(URI entityId, List<String> keys, boolean isItem) {
      super(ClsIdUtils.generateActivityHandle(), entityId);
      this.keys = keys;
      this.isItem = isItem;
   }

   @Override
   public Phase phaseBegin() {
      // A null list is the signal to drop every key; an empty list instead takes the other phase
      // with no keys.
      if (keys == null) {
         return PHASES.phaseRemoveAllMetadata();
      }
      return PHASES.phaseRemoveMetadata();
   }

   public Phase phaseRemoveMetadata() {

      URI entityId = getEntityIdAsUri();

      logger.debug("Removing metadata keys {} from entity {}", keys, entityId);

      try {
         if (isItem) {
            itemMetadataService.remove(entityId, keys);
         } else {
            metadataService.remove(entityId, keys);
         }
      } catch (Exception e) {
         // Every exception, checked or not, is replaced by an InternalServerError, so callers see
         // one error type whatever the store threw.
         logger.error("The metadata keys {} could not be removed from entity {}", keys, entityId);
         throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.metadata_key_not_removed,
               keys, entityId);
      }

      return finish();
   }

   public Phase phaseRemoveAllMetadata() {

      URI entityId = getEntityIdAsUri();

      logger.debug("Removing all metadata from entity {}", entityId);

      try {
         if (isItem) {
            itemMetadataService.removeAll(entityId);
         } else {
            metadataService.removeAll(entityId);
         }
      } catch (Exception e) {
         logger.error("Metadata could not be removed from entity {}", entityId);
         throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.metadata_key_not_removed,
               keys, entityId);
      }

      return finish();
   }
}

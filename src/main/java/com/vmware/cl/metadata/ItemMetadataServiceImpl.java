/*
 * Serves metadata for library items by storing it against each item's latest version. The five
 * entity operations turn the public item ID into that version's ID through ItemMetadataUtil and
 * pass the call on to MetadataService. The two list methods query MetadataRepository directly and
 * map each stored version ID back to the item it belongs to. Both list methods return empty
 * results while the VMTX_SUPPORT feature is off; the delegated operations rely on
 * MetadataService's own check of that flag.
 */
package com.vmware.cl.metadata;

import com.vmware.cl.model.MetadataModel;
import com.vmware.cl.repositories.MetadataRepository;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @see ItemMetadataService
 */

@Service("itemMetadataService")
public class ItemMetadataServiceImpl implements ItemMetadataService {

   private static final Logger logger = LoggerFactory.getLogger(ItemMetadataServiceImpl.class);

   @Autowired
   private MetadataService metadataService;

   @Autowired
   private MetadataRepository metadataRepo;

   @Autowired
   private ItemMetadataUtil itemMetadataUtil;

   @Autowired
   private FeatureManager featureManager;

   @Override
   public void set(URI entityId, List<Metadata> metadataList) {
      // The ID is resolved before MetadataServiceImpl checks the feature flag, so an unknown item,
      // or an item with no version, throws IllegalArgumentException even when the feature is off.
      URI itemVersionId = itemMetadataUtil.getInternalMetadataEntityId(entityId);
      // Only the latest version's rows are replaced; rows stored under earlier versions of the
      // item stay as they are.
      metadataService.set(itemVersionId, metadataList);
   }

   @Override
   public void remove(URI entityId, List<String> keys) {
      URI itemVersionId = itemMetadataUtil.getInternalMetadataEntityId(entityId);
      metadataService.remove(itemVersionId, keys);
   }

   @Override
   public void removeAll(URI entityId) {
      URI itemVersionId = itemMetadataUtil.getInternalMetadataEntityId(entityId);
      metadataService.removeAll(itemVersionId);
   }

   @Override
   public List<Metadata> get(URI entityId) {
      URI itemVersionId = itemMetadataUtil.getInternalMetadataEntityId(entityId);
      return metadataService.get(itemVersionId);
   }

   @Override
   public Metadata get(URI entityId, String key) {
      URI itemVersionId = itemMetadataUtil.getInternalMetadataEntityId(entityId);
      return metadataService.get(itemVersionId, key);
   }

   @Override
   public List<URI> listItems(String key, String value) {
      // With the feature off, an empty list is returned without touching the repository.
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature CL_Native_VMTX is not enabled, ignoring item list by metadata.");
         return Collections.emptyList();
      }

      List<MetadataModel> metadataModels =
            metadataRepo.findItemMetadataByUniqueKeyAndValue(key, value);

      if (CollectionUtils.isEmpty(metadataModels)) {
         return Collections.emptyList();
      }

      // Each row's entity ID is a version ID, and getPublicMetadataEntityId maps it to the owning
      // item, throwing IllegalArgumentException if that version no longer exists. Duplicates are
      // kept: two versions of one item that both match add that item's URI twice.
      return metadataModels.stream()
            .map(e -> itemMetadataUtil.getPublicMetadataEntityId(e.getEntityId()))
            .collect(Collectors.toList());
   }

   @Override
   public Map<URI, Metadata> listByItems(List<URI> itemIds, String key) {
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature CL_Native_VMTX is not enabled, ignoring metadata list by items.");
         return Collections.emptyMap();
      }

      // A null or empty ID list returns an empty map without running a query.
      if (CollectionUtils.isEmpty(itemIds)) {
         return Collections.emptyMap();
      }

      List<MetadataModel> metadataModels =
            metadataRepo.findItemMetadataByItemIdsAndUniqueKey(itemIds, key);

      // When two rows map to the same item ID, for example two versions of one item holding the
      // key, the first row is kept.
      return metadataModels.stream()
            .collect(Collectors.toMap(e -> itemMetadataUtil.getPublicMetadataEntityId(e.getEntityId()),
                  e -> new Metadata(e.getKey(), e.getValue()), (first, second) -> first));
   }

}

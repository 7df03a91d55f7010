/*
 * Keeps key/value metadata rows for an entity URI in MetadataRepository. Every method first checks
 * the VMTX_SUPPORT feature flag; while it is off, writes do nothing and reads return an empty list
 * or null. set replaces the given keys by deleting their current rows through remove and then
 * saving new rows. removeAll and the list form of get both work on every row found for the entity,
 * while the keyed get reads a single row.
 */
package com.vmware.cl.metadata;

import com.vmware.cl.model.MetadataModel;
import com.vmware.cl.repositories.MetadataRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @see MetadataService
 */

@Service("metadataService")
public class MetadataServiceImpl implements MetadataService {

   private static final Logger logger = LoggerFactory.getLogger(MetadataServiceImpl.class);

   @Autowired
   private MetadataRepository metadataRepo;

   @Autowired
   private FeatureManager featureManager;

   @Override
   public void set(URI entityId, List<Metadata> metadataList) {
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature CL_Native_VMTX is not enabled, ignoring metadata set.");
         return;
      }

      logger.debug("adding metadata {} to entity {}", metadataList, entityId);
      // The keys are collected so that the old rows for exactly these keys can be deleted before
      // the new rows are saved.
      List<String> keys = new ArrayList<>();
      List<MetadataModel> metadataModels = new ArrayList<>();
      // A null list fails here with NullPointerException. A key that appears twice in the list is
      // saved as two rows; for example, [a=1, a=2] stores both values under key a.
      for (Metadata metadata : metadataList) {
         String key = metadata.getKey();
         keys.add(key);
         MetadataModel model = new MetadataModel();
         // Each call generates fresh row IDs, so replacing a key creates a new row rather than
         // updating the old one.
         model.setId(ClsIdUtils.generateId());
         model.setEntityId(entityId);
         model.setKey(key);
         model.setValue(metadata.getValue());
         metadataModels.add(model);
      }
      // Deleting by key before saving leaves only this call's rows for the listed keys. Keys that
      // are not in the list keep their current values.
      remove(entityId, keys);
      metadataRepo.save(metadataModels);
      logger.debug("added metadata {} to entity {}", metadataList, entityId);
   }

   @Override
   public void remove(URI entityId, List<String> keys) {
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature CL_Native_VMTX is not enabled, ignoring metadata remove.");
         return;
      }

      logger.debug("removing keys {} from entity {}", keys, entityId);
      List<MetadataModel> metadataModels = metadataRepo.findByEntityIdAndUniqueKeys(entityId, keys);
      // A null or empty result means there is nothing to delete, and the method returns before the
      // delete call.
      if (metadataModels == null || metadataModels.isEmpty()) {
         return;
      }
      metadataRepo.delete(metadataModels);
      logger.debug("removed keys {} from entity {}", keys, entityId);
   }

   @Override
   public void removeAll(URI entityId) {
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature CL_Native_VMTX is not enabled, ignoring metadata removeAll.");
         return;
      }

      logger.debug("removing all metadata from entity {}", entityId);
      List<MetadataModel> metadataModels = metadataRepo.findByEntityId(entityId);
      // An entity that has no rows is a no-op, so removeAll can be called on an entity that never
      // had metadata.
      if (metadataModels == null || metadataModels.isEmpty()) {
         return;
      }
      metadataRepo.delete(metadataModels);
      logger.debug("removed all metadata from entity {}", entityId);
   }

   @Override
   public List<Metadata> get(URI entityId) {
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature CL_Native_VMTX is not enabled, ignoring metadata get.");
         return Collections.emptyList();
      }

      logger.debug("getting all metadata for entity {}", entityId);
      List<MetadataModel> metadataModels = metadataRepo.findByEntityId(entityId);
      logger.debug("found metadata {} for entity {}", metadataModels, entityId);
      List<Metadata> metadataList = new ArrayList<>();
      // Only the key and value are copied into the result; the row ID and entity ID stay in the
      // model.
      for (MetadataModel model : metadataModels) {
         Metadata metadata = new Metadata();
         metadata.setKey(model.getKey());
         metadata.setValue(model.getValue());
         metadataList.add(metadata);
      }
      return metadataList;
   }

   @Override
   public Metadata get(URI entityId, String key) {
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature CL_Native_VMTX is not enabled, ignoring metadata get.");
         // A disabled feature returns null, the same as a missing key, so callers cannot tell the
         // two cases apart.
         return null;
      }

      logger.debug("getting metadata with key {} for entity {}", key, entityId);
      MetadataModel metadata = metadataRepo.findByEntityIdAndUniqueKey(entityId, key);
      logger.debug("found metadata {} for entity {}", metadata, entityId);
      if (metadata == null) {
         return null;
      }
      Metadata info = new Metadata();
      info.setKey(metadata.getKey());
      info.setValue(metadata.getValue());
      return info;
   }
}

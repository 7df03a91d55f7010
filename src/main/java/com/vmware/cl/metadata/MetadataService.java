package com.vmware.cl.metadata;

import java.net.URI;
import java.util.List;

/**
 * Metadata support for entities.
 *
 */
public interface MetadataService {

   /**
    * Set metadata with the given keys for the given entity.
    *
    * @param entityId the URI of the entity
    * @param metadataList the list of metadata
    */
   void set(URI entityId, List<Metadata> metadataList);

   /**
    * Remove the metadata for the given entity with the given keys.
    *
    * @param entityId the URI of the entity
    * @param keys the list of keys of the metadata to remove
    */
   void remove(URI entityId, List<String> keys);

   /**
    * Remove all metadata for the entity.
    *
    * @param entityId the URI of the entity
    */
   void removeAll(URI entityId);

   /**
    * Get all metadata for the entity.
    *
    * @param entityId the URI of the entity
    * @return the list of metadata for the entity
    */
   List<Metadata> get(URI entityId);

   /**
    * Get metadata with the given key for the given entity.
    *
    * @param entityId the URI of the entity
    * @param key the key of the metadata
    * @return the metadata for the entity, or null if not found.
    */
   Metadata get(URI entityId, String key);
}

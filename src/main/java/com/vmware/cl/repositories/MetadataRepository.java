/*
 * Queries over metadata key/value rows attached to an entity id, either for one entity or, by
 * joining LibraryItemVersionModel on that id, for library item versions.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.MetadataModel;

import java.net.URI;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface MetadataRepository extends PagingAndSortingRepository<MetadataModel, URI>
{
   @Query("SELECT metadata FROM MetadataModel metadata WHERE metadata.entityId = ?1")
   List<MetadataModel> findByEntityId(URI entityId);

   /**
    * Returns null when no row matches; if several rows share the entity and key, the single-result
    * query fails instead of choosing one.
    */
   @Query("SELECT metadata FROM MetadataModel metadata WHERE metadata.entityId = ?1 AND metadata.key = ?2")
   MetadataModel findByEntityIdAndUniqueKey(URI entityId, String key);

   @Query("SELECT metadata FROM MetadataModel metadata WHERE metadata.entityId = ?1 AND metadata.key IN ?2")
   List<MetadataModel> findByEntityIdAndUniqueKeys(URI entityId, List<String> keys);

   @Query("SELECT metadata.key FROM MetadataModel metadata WHERE metadata.entityId = ?1")
   List<String> findKeysByEntityId(URI entityId);

   /**
    * The join keeps only metadata whose entity is a library item version, so matching rows on
    * other entities are left out.
    */
   @Query("SELECT metadata FROM MetadataModel metadata, LibraryItemVersionModel itemVersion " +
         "WHERE metadata.key = ?1 AND metadata.value = ?2 AND metadata.entityId = itemVersion.id")
   List<MetadataModel> findItemMetadataByUniqueKeyAndValue(String key, String value);

   /**
    * Gathers the key's rows from every version of each listed item, so one item can contribute
    * several rows, one per version carrying the key.
    */
   @Query("SELECT metadata FROM MetadataModel metadata, LibraryItemVersionModel itemVersion " +
         "WHERE itemVersion.libraryItemId in ?1 AND metadata.key = ?2 AND metadata.entityId = itemVersion.id")
   List<MetadataModel> findItemMetadataByItemIdsAndUniqueKey(List<URI> libraryItemIds, String key);
}

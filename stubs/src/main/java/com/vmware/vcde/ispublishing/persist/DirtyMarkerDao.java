// Stand-in for the absent com.vmware.vcde.ispublishing.persist type DirtyMarkerDao: only the members this project calls.
package com.vmware.vcde.ispublishing.persist;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Storage of dirty markers.
 */
public interface DirtyMarkerDao {
   void deleteRecordsOlderThanDate(Date deleteDate);

   List<DirtyMarkerModel> getDirtyMarkers(long generationNumber, int maxResults);

   Date getLatestTimestamp();

   long getMinGeneration();

   long getMaxGeneration();

   boolean isGenerationValid(long generation);

   void insert(DirtyMarkerModel object);

   void insert(Collection<DirtyMarkerModel> dirtyMarkers);

   Class<?> getModelClass();

   List<DirtyMarkerModel> getDirtyMarkersNeedPermission(int maxResults);

   void update(Collection<DirtyMarkerModel> dirtyMarkers);

   byte[] getOpaqueData(long generation);
}

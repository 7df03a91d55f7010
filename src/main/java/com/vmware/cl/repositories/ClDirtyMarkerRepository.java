package com.vmware.cl.repositories;

import com.vmware.cl.model.ClDirtyMarkerModel;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;

public interface ClDirtyMarkerRepository extends CrudRepository<ClDirtyMarkerModel, Long>, DirtyMarkerDao {

   /**
    * Returns the markers before date with the given permission assignment state
    *
    * @param date - query for dates earlier to this date
    * @param permissionAssigned - true to search for markers with assigned permission
    * @return list of matching markers
    */
   List<ClDirtyMarkerModel> findByTimestampLessThanAndPermissionAssigned(Date date,
      boolean permissionAssigned, Pageable pageable);

   /**
    * Spring Data derives both queries from the method names, so renaming changes the query;
    * LessThan is strict, excluding markers stamped exactly at date.
    */
   List<ClDirtyMarkerModel> findByPermissionAssigned(boolean permissionAssigned, Pageable pageable);

}

package com.vmware.cl.repositories;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.StorageModel;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface LibraryRepository extends PagingAndSortingRepository<LibraryEntity, URI>, PageableIdRepository {

   /**
    * Derived query: libraries whose storages include the given storage.
    */
   List<LibraryEntity> findByStorages(StorageModel storage);

   /**
    * Null when no library has this ID.
    */
   @Query("SELECT library.version FROM LibraryEntity library WHERE library.id = ?1")
   Long findVersionById(URI libraryId);

   @Query("select l.id from LibraryEntity l")
   @Override
   Page<URI> findAllIds(Pageable pageable);

   /**
    * Query returning the ids of libraries of the given type.
    *
    * @param type
    *           library type
    * @param pageable
    *           Pageable object that specifies the page number and page size.
    * @return page of URIs of matching libraries
    */
   @Query("SELECT library.id FROM LibraryEntity library WHERE library.type = ?1")
   Page<URI> findAllIdsByType(final LibraryTypeEnum type, final Pageable pageable);

   /**
    * The type is fixed in the query text; only the autoSyncEnabled flag is a parameter.
    */
   @Query("SELECT library.id FROM LibraryEntity library WHERE library.type = 'SUBSCRIBED' AND library.autoSyncEnabled = ?1")
   Page<URI> findAllIdsByTypeAndAutoSyncEnabled(final boolean autoSyncEnabled, final Pageable pageable);

   /**
    * Unpaged: loads every library ID at once; the Pageable findAllIds reads them in pages.
    */
   @Query("select library.id from LibraryEntity library")
   List<URI> findAllIds();

   @Query("SELECT library.id FROM LibraryEntity library WHERE library.type = ?1")
   List<URI> findAllIdsByType(final LibraryTypeEnum type);

   /**
    * Find all libraries which are last modified before a given date.
    *
    * @param calendar - the date
    * @param pageable - the page
    * @return page which contains libId - its last modified
    *            date will be before the given calendar
    */
   @Query("SELECT lib.id FROM LibraryEntity lib WHERE lib.lastModifiedDate < ?1")
   Page<URI> findAllIdsModifiedBeforeDate(final Calendar calendar, Pageable pageable);

   /**
    * Null when no library has this ID.
    */
   @Query("SELECT library.name FROM LibraryEntity library WHERE library.id = ?1")
   String findNameById(URI libraryId);
}

/*
 * Spring Data JPA queries over files, reaching library item versions through FileVersionModel link
 * rows keyed by file id and version id. Version-level queries join on the version id directly,
 * while item-level queries add LibraryItemVersionModel to reach every version of an item.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.FileModel;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface FileRepository extends PagingAndSortingRepository<FileModel, URI> {
   @Query("SELECT file FROM FileModel file, FileVersionModel fv WHERE fv.key.libraryItemVersionId = ?1 AND fv.key.fileId = file.id")
   List<FileModel> findByLibraryItemVersionId(URI libraryItemVersionId);

   /**
    * Counts the version's files whose onDisk flag is false; comparing this with getTotalFileCount
    * shows whether all files of the version are on disk.
    */
   @Query("SELECT COUNT(*) FROM FileModel file, FileVersionModel fv WHERE file.id = fv.key.fileId AND fv.key.libraryItemVersionId = ?1 AND file.onDisk = false")
   long getNonCachedCount(URI versionId);

   @Query("SELECT COUNT(*) FROM FileModel file, FileVersionModel fv WHERE file.id = fv.key.fileId AND fv.key.libraryItemVersionId = ?1")
   long getTotalFileCount(URI versionId);

   @Query("SELECT file FROM FileModel file, FileVersionModel fv, LibraryItemVersionModel version WHERE file.id = fv.key.fileId AND fv.key.libraryItemVersionId = version.id "
      + "AND version.libraryItemId = ?1 AND file.uniqueName = ?2")
   FileModel findByLibraryItemIdAndUniqueName(URI libraryItemId, String uniqueName);

   /**
    * Returns the item's files that no version created on or after the cutoff uses: the subquery
    * gathers the files of those newer versions and NOT IN removes them, so a file shared by an old
    * and a new version is excluded.
    */
   @Query("SELECT file FROM FileModel file, FileVersionModel fv, LibraryItemVersionModel version "
      + "WHERE fv.key.fileId = file.id AND version.id = fv.key.libraryItemVersionId AND version.libraryItemId = ?1 "
      + "AND file.id NOT IN "
      + "( SELECT file2.id FROM FileModel file2, FileVersionModel fv2, LibraryItemVersionModel version2 "
      + "WHERE fv2.key.fileId = file2.id AND version2.id = fv2.key.libraryItemVersionId AND version2.libraryItemId = ?1 "
      + "AND version2.creationDate >= ?2)")
   List<FileModel> findOldFilesByItemVersionCreationDate(URI libraryItemId, Calendar creationDate);

   @Query("SELECT file FROM FileModel file, FileVersionModel fv WHERE fv.key.fileId = file.id AND fv.key.libraryItemVersionId = ?1 "
      + "AND file.name = ?2")
   FileModel findByVersionIdAndName(URI versionId, String fileName);

   /**
    * DISTINCT collapses repeated link rows so each version using the file appears once; an empty
    * list means no version links the file.
    */
   @Query("SELECT DISTINCT fv.key.libraryItemVersionId FROM FileVersionModel fv WHERE fv.key.fileId = ?1")
   List<URI> findLibraryItemVersionsUsingFile(URI fileId);

}

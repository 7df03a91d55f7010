package com.vmware.cl.repositories;

import com.vmware.cl.model.LibraryItemModel;

import java.net.URI;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface LibraryItemRepository extends PagingAndSortingRepository<LibraryItemModel, URI>, PageableIdRepository {
   /**
    * Lookup by name.
    *
    * @param name the name to search for
    * @return list of library items with matching names
    */
   List<LibraryItemModel> findByName(String name);

   List<LibraryItemModel> findByLibraryId(URI libraryId);

   /**
    * Finds instances of {@link LibraryItemModel} with {@code type <> typeToExclude} by {@code libraryId}.
    * @param libraryId
    *            library id.
    * @param typeToExclude
    *            {@link LibraryItemModel} type, that should not be selected.
    * @return list of {@link LibraryItemModel}.
    */
   @Query("SELECT item FROM LibraryItemModel item WHERE item.libraryId = ?1 AND item.type <> ?2")
   List<LibraryItemModel> findByLibraryIdExcludeType(URI libraryId, String typeToExclude);

   /**
    * Overrides the inherited finder to select IDs only; without a sort in the Pageable, order
    * across pages is not fixed by the query.
    */
   @Query("select l.id from LibraryItemModel l")
   @Override
   Page<URI> findAllIds(Pageable pageable);

   /**
    * Query returning the ids of library items of the given type.
    *
    * @param type
    *           library item type
    * @param pageable
    *           pageable object that specifies the page number and page size.
    * @return page of URIs of matching library items
    */
   @Query("select item.id from LibraryItemModel item WHERE item.type = ?1")
   Page<URI> findAllIdsByType(final String type, final Pageable pageable);

   /** Similar to {@link #findAllIdsByType}. More information available there. */
   @Query("select item.id from LibraryItemModel item WHERE item.libraryId = ?1")
   Page<URI> findAllIdsByLibraryId(final URI libraryId, final Pageable pageable);

   /**
    * Both filters apply; for a single filter use findAllIdsByType or findAllIdsByLibraryId.
    */
   @Query("select item.id from LibraryItemModel item WHERE item.libraryId = ?1 AND item.type = ?2")
   Page<URI> findAllIdsByLibraryIdAndItemType(final URI libraryId, final String type, final Pageable pageable);

   /**
    * @param libraryId library to query
    * @return list of ids for all items in this library.
    */
   @Query("select item.id from LibraryItemModel item WHERE item.libraryId = ?1")
   List<URI> findAllIdsByLibraryId(final URI libraryId);

   /**
    * Each row is Object[] {item, version, file}, one per file of each version, and the inner joins
    * drop items or versions with no files. Paging counts rows, so one item can span pages.
    */
   @Query("SELECT itemModel, versionModel, file FROM LibraryItemModel itemModel, LibraryItemVersionModel versionModel, FileModel file, FileVersionModel fv "
         + "WHERE itemModel.libraryId = ?1 AND itemModel.id = versionModel.libraryItemId "
         + "AND fv.key.libraryItemVersionId = versionModel.id AND fv.key.fileId = file.id")
   Page<Object[]> findLibraryItemDataByLibraryId(URI libraryId, Pageable pageable);

   /**
    * Items whose type is null are excluded too, since <> against NULL is never true.
    */
   @Query("SELECT itemModel, versionModel, file FROM LibraryItemModel itemModel, LibraryItemVersionModel versionModel, FileModel file, FileVersionModel fv "
         + "WHERE itemModel.libraryId = ?1 AND itemModel.type <> ?2 AND itemModel.id = versionModel.libraryItemId "
         + "AND fv.key.libraryItemVersionId = versionModel.id AND fv.key.fileId = file.id")
   Page<Object[]> findLibraryItemDataByLibraryIdExcludeType(URI libraryId, String excludedType, Pageable pageable);

   @Query("SELECT itemModel, versionModel, file FROM LibraryItemModel itemModel, LibraryItemVersionModel versionModel, FileModel file, FileVersionModel fv "
   + "WHERE itemModel.libraryId = ?1 AND itemModel.type = ?2 AND itemModel.id = versionModel.libraryItemId "
   + "AND fv.key.libraryItemVersionId = versionModel.id AND fv.key.fileId = file.id")
   Page<Object[]> findLibraryItemDataByLibraryIdAndType(URI libraryId, String type, Pageable pageable);

   /**
    * Returns null when no item has this ID.
    */
   @Query("SELECT item.libraryId from LibraryItemModel item where item.id = ?1")
   URI findLibraryIdByItemId(URI libraryItemId);

   /**
    * Null when the item does not exist.
    */
   @Query("SELECT item.name FROM LibraryItemModel item WHERE item.id = ?1")
   String findNameById(URI libraryItemId);

   /**
    * Returns a list because the query does not limit a name to one item per library; empty when
    * none match.
    */
   @Query("SELECT item.id FROM LibraryItemModel item WHERE item.libraryId = ?1 AND item.name = ?2")
   List<URI> findAllIdsByLibraryIdAndItemName(URI libraryId, String itemName);

   /**
    * Duplicate names are kept, one entry per item.
    */
   @Query("SELECT item.name FROM LibraryItemModel item WHERE item.libraryId = ?1")
   List<String> findAllNamesByLibraryId(URI libraryId);
}

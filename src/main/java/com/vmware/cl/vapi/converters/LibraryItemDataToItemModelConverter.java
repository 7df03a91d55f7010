/*
 * Builds the public item model from library item data that pairs an item record with one of its
 * version records. Identity, library, type and the dates come from the item record. Name,
 * description, size and the content, metadata and database versions come from the version record,
 * with all numeric versions turned into strings.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.content.library.ItemModel;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class LibraryItemDataToItemModelConverter implements Converter<LibraryItemData, ItemModel> {

   @Override
   public ItemModel convert(LibraryItemData source) {

      ItemModel model = new ItemModel();

      // Content, metadata and database versions are separate counters. Each is converted to its
      // own decimal string, so a content version of 3 becomes "3".
      model.setContentVersion(Long.toString(source.getVersionModel().getContentVersion()));
      model.setCreationTime(source.getItemModel().getCreationDate());
      model.setDescription(source.getVersionModel().getDescription());
      model.setId(source.getItemModel().getId().toString());
      model.setLastModifiedTime(source.getItemModel().getLastModifiedDate());
      model.setLastSyncTime(source.getItemModel().getLastSyncDate());
      model.setLibraryId(source.getItemModel().getLibraryId().toString());
      model.setMetadataVersion(Long.toString(source.getVersionModel().getMetadataVersion()));
      model.setName(source.getVersionModel().getName());
      model.setType(source.getItemModel().getType());
      // The model's plain version is taken from the database version of the version record.
      model.setVersion(Long.toString(source.getVersionModel().getDatabaseVersion()));
      model.setSize(source.getVersionModel().getSize());
      LibraryItemVersionModel versionModel = source.getVersionModel();
      // The source id is only set when the version has one. Otherwise it is left unset instead of
      // becoming the string "null".
      if (versionModel.getSourceId() != null) {
         model.setSourceId(versionModel.getSourceId().toString());
      }
      return model;
   }

}

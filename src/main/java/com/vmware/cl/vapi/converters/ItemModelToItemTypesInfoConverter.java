/*
 * Copies a public library item model field by field into the internal item info, with no
 * conversion of values.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.item.Info;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ItemModelToItemTypesInfoConverter implements Converter<ItemModel, Info> {

   @Override
   public Info convert(ItemModel source) {
      Info info = new Info();
      info.setId(source.getId());
      info.setLibraryId(source.getLibraryId());
      info.setName(source.getName());
      info.setDescription(source.getDescription());
      info.setMetadataVersion(source.getMetadataVersion());
      info.setContentVersion(source.getContentVersion());
      // The creation and last-modified times map to the fields named creation and modified on the
      // internal info.
      info.setCreation(source.getCreationTime());
      info.setModified(source.getLastModifiedTime());
      info.setSize(source.getSize());
      info.setType(source.getType());
      return info;
   }
}

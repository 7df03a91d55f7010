/*
 * Builds an item model from an item create spec by copying the target library id, name,
 * description and item type; identifiers, versions and timestamps of the model are not set here.
 */
package com.vmware.cl.vapi.converters.local.item;

import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.local.library.ItemTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class CreateSpecToItemModelConverter implements Converter<ItemTypes.CreateSpec, ItemModel> {
    @Override
    public ItemModel convert(ItemTypes.CreateSpec createSpec) {
        ItemModel item = new ItemModel();
        item.setLibraryId(createSpec.getLibraryId());
        item.setName(createSpec.getName());
        item.setDescription(createSpec.getDescription());
        item.setType(createSpec.getType());
        return item;
    }
}

/*
 * Builds an item model from an item update spec with only name and description; library id, type
 * and every other field stay unset, unlike the create-spec conversion.
 */
package com.vmware.cl.vapi.converters.local.item;

import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.local.library.ItemTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class UpdateSpecToItemModelConverter implements Converter<ItemTypes.UpdateSpec, ItemModel> {

    @Override
    public ItemModel convert(ItemTypes.UpdateSpec updateSpec) {
        ItemModel item = new ItemModel();
        item.setName(updateSpec.getName());
        item.setDescription(updateSpec.getDescription());
        return item;
    }
}

/*
 * Builds a partial library item model from a replicated-item update spec, copying only name,
 * description and type.
 */
package com.vmware.cl.converters.replication;

import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.replication.group.library.ItemTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * A custom {@link Converter} between a {@link com.vmware.contentinternal.replication.group.library.ItemTypes.UpdateSpec
 * ItemTypes.UpdateSpec} instance and a {@link com.vmware.content.library.ItemModel ItemModel} instance.
 */
@Component
public class ReplicatedItemUpdateSpecToItemModelConverter
        implements Converter<ItemTypes.UpdateSpec, ItemModel> {


    @Override
    public ItemModel convert(ItemTypes.UpdateSpec updateSpec) {
        // The library id and every other field not copied below keep whatever a freshly created
        // ItemModel holds.
        ItemModel itemModel = new ItemModel();

        itemModel.setName(updateSpec.getName());
        itemModel.setDescription(updateSpec.getDescription());
        itemModel.setType(updateSpec.getType());

        return itemModel;
    }

}

/*
 * Builds a library item model from a replicated-item create spec by copying library id, name,
 * description and type; any other model fields stay as a new ItemModel leaves them.
 */
package com.vmware.cl.converters.replication;

import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.replication.group.library.ItemTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * A custom {@link Converter} between a {@link com.vmware.contentinternal.replication.group.library.ItemTypes.CreateSpec
 * ItemTypes.CreateSpec} instance and a {@link com.vmware.content.library.ItemModel ItemModel} instance.
 */
@Component
public class ReplicatedItemCreateSpecToItemModelConverter
        implements Converter<ItemTypes.CreateSpec, ItemModel> {


    @Override
    public ItemModel convert(ItemTypes.CreateSpec createSpec) {
        ItemModel itemModel = new ItemModel();

        // Unlike the update-spec converter, this one also carries the library id over from the
        // spec.
        itemModel.setLibraryId(createSpec.getLibraryId());
        itemModel.setName(createSpec.getName());
        itemModel.setDescription(createSpec.getDescription());
        itemModel.setType(createSpec.getType());

        return itemModel;
    }

}

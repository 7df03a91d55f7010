/*
 * Converts an item model into the replication group's item info. It copies identifiers, versions,
 * timestamps, size, type and source id, and asks the replicated-library helper whether the item's
 * library is the master.
 */
package com.vmware.cl.vapi.converters.replication;

import com.vmware.cl.replication.util.ReplicatedLibraryUtil;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.replication.group.library.ItemTypes;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ItemModelToItemInfoConverter implements Converter<ItemModel, ItemTypes.Info> {

    @Autowired
    private ReplicatedLibraryUtil replicatedLibraryUtil;

    @Override
    public ItemTypes.Info convert(ItemModel itemModel) {
        ItemTypes.Info info = new ItemTypes.Info();
        info.setId(itemModel.getId().toString());
        info.setLibraryId(itemModel.getLibraryId().toString());
        info.setContentVersion(itemModel.getContentVersion());
        info.setCreation(itemModel.getCreationTime());
        info.setDescription(itemModel.getDescription());
        info.setModified(itemModel.getLastModifiedTime());
        info.setMetadataVersion(itemModel.getMetadataVersion());
        info.setName(itemModel.getName());
        info.setSize(itemModel.getSize());
        info.setType(itemModel.getType());
        info.setSourceId(itemModel.getSourceId());
        // The master flag is not read from the item. It is looked up on each conversion from the
        // library id parsed as a URI, so converting many items repeats that lookup once per item.
        info.setIsMaster(replicatedLibraryUtil.isLibraryMaster(URI.create(itemModel.getLibraryId())));
        return info;
    }
}

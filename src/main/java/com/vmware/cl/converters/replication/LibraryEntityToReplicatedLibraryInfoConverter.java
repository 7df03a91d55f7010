/*
 * Builds the replication-group view of a library entity. Identity, name, timestamps and version
 * are copied, and each storage is converted. The master library URI is chosen by whether the
 * library is the group master.
 */
package com.vmware.cl.converters.replication;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.replication.util.ReplicatedLibraryUtil;
import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.library.Type;
import com.vmware.contentinternal.replication.group.LibraryTypes;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * A custom {@link Converter} between a {@link com.vmware.cl.model.LibraryEntity LibraryEntity}
 * model instance and the {@link LibraryTypes.Info}
 * generated data structure.
 */
@Component
public class LibraryEntityToReplicatedLibraryInfoConverter
        implements Converter<LibraryEntity, LibraryTypes.Info> {

    @Autowired
    private ReplicatedLibraryUtil replicatedLibUtil;

    @Override
    public LibraryTypes.Info convert(LibraryEntity libEntity) {
        LibraryTypes.Info info = new LibraryTypes.Info();
        info.setId(libEntity.getId().toString());
        // The type is always reported as replicated, whatever type the entity itself holds.
        info.setType(Type.REPLICATED);
        info.setName(libEntity.getName());

        // A library may have no description; an empty string is reported instead.
        if (libEntity.getDescription() == null) {
            info.setDescription("");
        } else {
            info.setDescription(libEntity.getDescription());
        }

        info.setCreation(libEntity.getCreationDate());
        info.setModified(libEntity.getLastModifiedDate());
        // The entity's numeric version is exposed as its decimal string, so version 7 becomes "7".
        info.setMetadataVersion(Long.toString(libEntity.getVersion()));
        info.setReplicationGroupId(libEntity.getReplicationGroupId().toString());
        info.setIsMaster(replicatedLibUtil.isLibraryMaster(libEntity));

        // The list is sized to the storage count, and storages are converted one by one in the
        // entity's iteration order.
        List<Storage> storages = new ArrayList<Storage>(libEntity.getStorages().size());
        for (StorageModel storage : libEntity.getStorages()) {
            storages.add(StorageUtil.toStorage(storage));
        }

        info.setStorages(storages);
        // This depends on the flag set just above: a master points at its own publish URL, and a
        // non-master at the subscription URL it syncs from.
        if (info.getIsMaster()) {
            info.setMasterLibraryUri(libEntity.getPublishUrl());
        } else {
            info.setMasterLibraryUri(libEntity.getSubscriptionUrl());
        }

        return info;
    }
}

/*
 * Converts a stored replication group member into the API's member info, choosing between two
 * shapes by the member's master flag. Both shapes carry the member and group identifiers as
 * strings. A replica adds its endpoint, storage locations and last replication time, while a
 * master adds only its library identifier.
 */
package com.vmware.cl.vapi.converters.replication;

import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.replication.group.MemberTypes;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class GroupMemberEntityToMemberInfoConverter implements Converter<GroupMemberEntity, MemberTypes.Info> {
    @Override
    public MemberTypes.Info convert(GroupMemberEntity memberEntity) {
        MemberTypes.Info memberInfo = new MemberTypes.Info();

        memberInfo.setId(memberEntity.getId().toString());
        memberInfo.setReplicationGroupId(memberEntity.getGroupId().toString());

        // Only replicas get endpoint, storage and last replication; the master branch below sets
        // none of these.
        if (!memberEntity.isMaster()) {
            memberInfo.setType(MemberTypes.Type.REPLICA);
            memberInfo.setClsEndpoint(memberEntity.getClsEndpoint());

            // Each storage entity becomes a fresh storage object with only its URI set, in the
            // entities' iteration order, so two storage entities give a list of two.
            List<Storage> storageLocations = new ArrayList<>(memberEntity.getStorageEntities().size());
            for (GroupMemberStorageEntity storageEntity : memberEntity.getStorageEntities()) {
                Storage storage = new Storage();
                storage.setStorageUri(storageEntity.getStorageUri());
                storageLocations.add(storage);
            }
            memberInfo.setStorageLocations(storageLocations);

            memberInfo.setLastReplication(memberEntity.getLastReplicationDate());
        } else {
            memberInfo.setType(MemberTypes.Type.MASTER);
            memberInfo.setLibraryId(memberEntity.getMasterLibraryId().toString());
        }

        return memberInfo;
    }
}

/*
 * Maps a stored replication group entity onto the API's group info structure. It copies the name
 * and description and renders the identifier and the numeric version as strings.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.model.ReplicationGroupEntity;
import com.vmware.contentinternal.replication.GroupTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ReplicationGroupEntityToGroupInfoConverter implements Converter<ReplicationGroupEntity, GroupTypes.Info> {
    @Override
    public GroupTypes.Info convert(ReplicationGroupEntity groupEntity) {
        GroupTypes.Info groupInfo = new GroupTypes.Info();
        groupInfo.setName(groupEntity.getName());
        groupInfo.setDescription(groupEntity.getDescription());
        groupInfo.setId(groupEntity.getId().toString());
        // The numeric version becomes its decimal text, so a version of 7 is reported as "7".
        groupInfo.setVersion(Long.toString(groupEntity.getVersion()));
        return groupInfo;
    }
}

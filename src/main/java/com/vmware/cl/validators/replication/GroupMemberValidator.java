/*
 * Resolves a member id string to its stored GroupMemberEntity, throwing NotFound when the
 * repository has no entity for it.
 */
package com.vmware.cl.validators.replication;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupMemberValidator {

    @Autowired
    private GeneralValidator generalValidator;

    @Autowired
    private GroupMemberRepository memberRepository;

    public GroupMemberEntity checkMemberExists(String memberId) {
        // The same not-found message key is handed to checkId, which turns the string into the URI
        // used for the lookup.
        URI memberUri = generalValidator.checkId(memberId,
            MessageKeys.replication_group_member_not_found);

        GroupMemberEntity memberEntity = memberRepository.findOne(memberUri);
        // The NotFound error reports the id string as the caller passed it, not the parsed URI.
        if (memberEntity == null) {
            throw VapiErrorBuilder.build(NotFound.class,
                MessageKeys.replication_group_member_not_found, memberId);
        }

        return memberEntity;
    }
}

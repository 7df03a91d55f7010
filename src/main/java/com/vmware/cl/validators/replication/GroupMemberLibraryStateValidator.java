/*
 * Checks a group member's library status record before a master delete, replica delete or
 * replicate, loading it by member id from the repository and testing its state against a fixed
 * allowed-state list for that operation. Each check returns the loaded entity for the caller to
 * use, or throws NotAllowedInCurrentState when the state is not in the list. The two delete checks
 * return null when no record exists. The replicate check does not handle a missing record as a
 * success.
 */
package com.vmware.cl.validators.replication;

import static com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values.CREATED;
import static com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values.FAILED_CREATION;
import static com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values.FAILED_DELETION;
import static com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values.FAILED_REPLICATION;
import static com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values.REPLICATED;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.repositories.replication.GroupMemberLibraryStatusRepository;
import com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupMemberLibraryStateValidator {

    /**
     * Master delete is allowed only from CREATED or FAILED_DELETION; a member in REPLICATED, for
     * example, is rejected with the operation-in-progress message.
     */
    private static final List<Values> VALID_STATES_MASTER_DELETE =
        Arrays.asList(CREATED, FAILED_DELETION);

    /**
     * Replica delete accepts every state listed here, including FAILED_CREATION, which the master
     * delete and replicate lists leave out.
     */
    private static final List<Values> VALID_STATES_REPLICA_DELETE =
        Arrays.asList(CREATED, FAILED_CREATION, REPLICATED, FAILED_REPLICATION, FAILED_DELETION);

    /**
     * FAILED_CREATION is absent, so a member whose creation failed is rejected here although a
     * replica delete would accept it.
     */
    private static final List<Values> VALID_STATES_REPLICATE =
        Arrays.asList(CREATED, REPLICATED, FAILED_REPLICATION, FAILED_DELETION);

    @Autowired
    GroupMemberLibraryStatusRepository statusRepository;

    public GroupMemberLibraryStatusEntity validateForMasterDelete(URI memberId, URI groupId) {

        GroupMemberLibraryStatusEntity statusEntity = statusRepository.findByMemberId(memberId);

        // If no status entity for specified memberId, then we can consider it the same
        // as it was completely deleted.
        if (statusEntity == null) {
            return null;
        }

        // The error carries member, group, library id and the current state, whichever disallowed
        // state it is.
        if (!VALID_STATES_MASTER_DELETE.contains(statusEntity.getState())) {
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                MessageKeys.member_library_operation_in_progress, memberId, groupId,
                statusEntity.getLibraryId(), statusEntity.getState());
        }

        return statusEntity;
    }

    public GroupMemberLibraryStatusEntity validateForReplicaDelete(URI memberId, URI groupId) {

        GroupMemberLibraryStatusEntity statusEntity = statusRepository.findByMemberId(memberId);

        // If no status entity for specified memberId, then we can consider it the same
        // as it was completely deleted.
        if (statusEntity == null) {
            return null;
        }

        if (!VALID_STATES_REPLICA_DELETE.contains(statusEntity.getState())) {
            // Without a recorded library id the error uses the member-level message key, which
            // takes no library argument.
            if (statusEntity.getLibraryId() == null) {
                throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                    MessageKeys.member_operation_not_allowed, memberId, groupId,
                    statusEntity.getState());
            }
            else {
                throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                    MessageKeys.member_library_operation_in_progress, memberId, groupId,
                    statusEntity.getLibraryId(), statusEntity.getState());
            }
        }

        return statusEntity;
    }

    public GroupMemberLibraryStatusEntity vadliateForReplicate(URI memberId, URI groupId) {

        GroupMemberLibraryStatusEntity statusEntity = statusRepository.findByMemberId(memberId);

        // This is only checked when assertions are enabled; otherwise a missing record reaches
        // getState below as null and fails with a NullPointerException.
        assert (statusEntity != null);

        if (!VALID_STATES_REPLICATE.contains(statusEntity.getState())) {
            if (statusEntity.getLibraryId() == null) {
                throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                    MessageKeys.member_operation_not_allowed, memberId, groupId,
                    statusEntity.getState());
            }
            else {
                throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                    MessageKeys.member_library_operation_in_progress, memberId, groupId,
                    statusEntity.getLibraryId(), statusEntity.getState());
            }
        }

        return statusEntity;
    }

}

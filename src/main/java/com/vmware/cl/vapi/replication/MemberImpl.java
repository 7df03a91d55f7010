/*
 * Implements the replication group member endpoint under the cls-cloud profile. Every method first
 * checks that its id or spec is present, and that any id carries the expected vAPI type, before it
 * touches storage or builds a URI. Create, delete and replicate hand an activity to
 * ContentLibraryActivityTemplate, which completes the AsyncContext. Get and list instead read
 * through validators and GroupMemberRepository and set the result on the AsyncContext directly, on
 * the calling thread. Find is not offered and fails on every call.
 */
package com.vmware.cl.vapi.replication;

import com.vmware.cl.activities.replication.CreateGroupMemberActivity;
import com.vmware.cl.activities.replication.DeleteMasterGroupMemberActivity;
import com.vmware.cl.activities.replication.DeleteReplicaMemberActivity;
import com.vmware.cl.activities.replication.ReplicateGroupMemberActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.model.ReplicationGroupEntity;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.ReplicationGroupValidator;
import com.vmware.cl.validators.replication.GroupMemberValidator;
import com.vmware.cl.vapi.converters.replication.GroupMemberEntityToMemberInfoConverter;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.cl.vapi.validators.replication.GroupMemberApiValidator;
import com.vmware.contentinternal.replication.group.MemberProvider;
import com.vmware.contentinternal.replication.group.MemberTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("replicationGroupMemberApiEndpoint")
public class MemberImpl implements MemberProvider {
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;
   @Autowired
   private GeneralValidator generalValidator;
   @Autowired
   private GroupMemberApiValidator memberApiValidator;
   @Autowired
   private ReplicationGroupValidator groupValidator;
   @Autowired
   private GroupMemberValidator memberValidator;
   @Autowired
   private GroupMemberRepository memberRepository;

   @Autowired
   private GroupMemberEntityToMemberInfoConverter memberEntityConverter;
   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Override
   public void create(String clientToken, MemberTypes.CreateSpec createSpec, AsyncContext<String> asyncContext) {
      // Presence is checked before validateCreateSpec, so a null spec is reported as the missing
      // createSpec field.
      memberApiValidator.validateRequired(createSpec, "createSpec");
      memberApiValidator.validateCreateSpec(createSpec);
      // The activity receives the token returned by checkClientToken, not the raw clientToken
      // argument.
      String token = generalValidator.checkClientToken(clientToken);

      final CreateGroupMemberActivity activity = new CreateGroupMemberActivity(token, createSpec);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void get(String memberId, AsyncContext<MemberTypes.Info> asyncContext) {
      memberApiValidator.validateRequired(memberId, "memberId");
      primitiveTypeValidator.validateID(memberId, "com.vmware.content.library.replication.group.Member");

      // checkMemberExists both confirms the member and returns its entity, which is converted
      // directly without a second lookup.
      GroupMemberEntity memberEntity = memberValidator.checkMemberExists(memberId);
      asyncContext.setResult(memberEntityConverter.convert(memberEntity));
   }

   @Override
   public void list(String replicationGroupId, AsyncContext<List<String>> asyncContext) {
      memberApiValidator.validateRequired(replicationGroupId, "replicationGroupId");
      primitiveTypeValidator.validateID(replicationGroupId, "com.vmware.content.library.replication.Group");

      ReplicationGroupEntity groupEntity = groupValidator.checkGroupExists(replicationGroupId);
      // Members are looked up by the id of the entity returned from checkGroupExists, not by the
      // raw string argument.
      List<URI> memberIds = memberRepository.findAllIdsByGroupId(groupEntity.getId());

      // Ids are copied in repository order into a list of matching size; a group with no members
      // yields an empty list, not an error.
      List<String> memberIdStrings = new ArrayList<>(memberIds.size());
      for (URI memberId : memberIds) {
         memberIdStrings.add(memberId.toString());
      }
      asyncContext.setResult(memberIdStrings);
   }

   @Override
   public void delete(String memberId, AsyncContext<Void> asyncContext) {
      memberApiValidator.validateRequired(memberId, "memberId");
      primitiveTypeValidator.validateID(memberId, "com.vmware.content.library.replication.group.Member");

      // validateDelete returns the member entity, and its master flag picks the activity: a master
      // member goes to DeleteMasterGroupMemberActivity and any other member to
      // DeleteReplicaMemberActivity.
      GroupMemberEntity memberEntity = memberApiValidator.validateDelete(memberId);

      SimpleActivity activity;
      if (memberEntity.isMaster()) {
         activity = new DeleteMasterGroupMemberActivity(URI.create(memberId));
      } else {
         activity = new DeleteReplicaMemberActivity(URI.create(memberId));
      }
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void find(MemberTypes.FindSpec findSpec, AsyncContext<List<MemberTypes.Info>> asyncContext) {
      // Throws Unsupported with the not_implemented key on every call, without reading findSpec or
      // touching asyncContext.
      throw VapiErrorBuilder.build(Unsupported.class, MessageKeys.not_implemented);
   }

   @Override
   public void replicate(String memberId, AsyncContext<Void> asyncContext) {
      memberApiValidator.validateRequired(memberId, "memberId");
      // Only presence and the id type are checked here; whether the member exists is left to
      // ReplicateGroupMemberActivity.
      primitiveTypeValidator.validateID(memberId, "com.vmware.content.library.replication.group.Member");

      final ReplicateGroupMemberActivity activity = new ReplicateGroupMemberActivity(URI.create(memberId));
      clActivityTemplate.run(asyncContext, activity);
   }
}

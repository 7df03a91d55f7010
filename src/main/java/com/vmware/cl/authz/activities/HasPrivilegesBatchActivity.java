/*
 * Checks a user's and groups' privileges on a list of entities through the inventory service's
 * authorization API. It sends the entities in batches of at most 100 and collects the ids that
 * pass. phaseBegin finishes at once with an empty list when there are no entities. Otherwise
 * phaseHasPrivilegesBatch builds one request per entity, issues the batch with a pooled client and
 * registers the pending result. phaseHasPrivilegesBatchResult then adds the ids of passing entries
 * to resultList and loops back while entities remain, with currEntityIdIndex and resultList
 * carrying state between rounds.
 */
package com.vmware.cl.authz.activities;

import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vapi.is.Util;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.AuthorizationService_Impl;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class HasPrivilegesBatchActivity extends SimpleActivity<List<String>> {

    private static final HasPrivilegesBatchActivity PHASES = Phases.of(HasPrivilegesBatchActivity.class);
    private static final Logger logger = LoggerFactory.getLogger(HasPrivilegesBatchActivity.class);

    private static final String HAS_PRIVILEGES_BATCH_FUTURE = "has-privileges-batch-future";

    // Maximum number of entities checked in a single request
    private static final int MAX_BATCH_REQUEST_COUNT = 100;

    @Autowired
    @Qualifier("invsvcClientPooledAutoCloseFactory")
    private PooledAutoCloseFactory<ProviderClient> invsvcFactory;

    private List<URI> entityIds;
    private String userName;
    private String[] groupNames;
    String[] privilegeNames;
    private String resourceType;
    private List<String> resultList;
    /**
     * Index of the next entity to send; it starts at 0 and only moves forward, so each entity is
     * sent exactly once across batches.
     */
    private int currEntityIdIndex;

    public HasPrivilegesBatchActivity() {
    }

    public HasPrivilegesBatchActivity(List<URI> entityIds, String resourceType, String[] privileges, String userName, String[] groupNames) {
        super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId().toString());
        this.entityIds = entityIds;
        this.userName = userName;
        this.groupNames = groupNames;
        this.privilegeNames = privileges;
        this.resourceType = resourceType;
        this.resultList = new ArrayList<>();
    }

    @Override
    public Phase phaseBegin() {
        if (entityIds.isEmpty()) {
            return finish(resultList);
        }
        return PHASES.phaseHasPrivilegesBatch();
    }

    public Phase phaseHasPrivilegesBatch() {
        List<AuthorizationService.PrivilegeCheckRequest> privilegeCheckRequests = new ArrayList<>();
        AuthorizationService.PrivilegeCheckRequest request;
        // Example: with 250 entities the rounds cover indexes 0-99, 100-199 and 200-249, and the
        // last batch stops at the list size rather than at the batch limit.
        int currentBatchMax = currEntityIdIndex + MAX_BATCH_REQUEST_COUNT;
        while ((currEntityIdIndex < entityIds.size()) && (currEntityIdIndex < currentBatchMax)) {
            // Each entity id is turned into a document URI together with the resource type, and
            // every request carries the same privilege names.
            request = new AuthorizationService_Impl.PrivilegeCheckRequestImpl();
            ((AuthorizationService_Impl.PrivilegeCheckRequestImpl) request).setDocUri(URI.create(Util.generateResourceId(
                    entityIds.get(currEntityIdIndex).toString(),
                    this.resourceType,
                    null
            )));
            ((AuthorizationService_Impl.PrivilegeCheckRequestImpl) request).setPrivileges(privilegeNames);
            privilegeCheckRequests.add(request);
            currEntityIdIndex++;
        }

        // The pooled client goes back to the pool when this block exits, which happens before the
        // next phase reads the registered future.
        try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> isCloseable = invsvcFactory.getAutoCloseable()) {
            ProviderClient providerClient = isCloseable.getClient();
            AuthorizationService authzService = providerClient.getAuthorizationService();
            BlockingFuture<AuthorizationService.PrivilegeCheckResult[]> privilegeCheckResultFuture = new BlockingFuture<>();
            authzService.hasPrivilegesBatch(
                    privilegeCheckRequests.toArray(new AuthorizationService.PrivilegeCheckRequest[privilegeCheckRequests.size()]),
                    userName,
                    groupNames,
                    privilegeCheckResultFuture);

            registerFuture(HAS_PRIVILEGES_BATCH_FUTURE, privilegeCheckResultFuture);
            return PHASES.phaseHasPrivilegesBatchResult();
        } catch (Exception e) {
            logger.error("Unable to authorize user {} privileges.", userName, e);
            // Any failure while obtaining the client or issuing the request is logged and ends the
            // activity with that exception.
            return finish(e);
        }
    }

    public Phase phaseHasPrivilegesBatchResult() {
        try {
            AuthorizationService.PrivilegeCheckResult[] privilegeCheckResults =
                    getFutureResult(HAS_PRIVILEGES_BATCH_FUTURE);
            for (AuthorizationService.PrivilegeCheckResult checkResult : privilegeCheckResults) {
                // Only entries reported as passing contribute; their doc URI is reduced back to an
                // object id, so results accumulate across all batches.
                if (checkResult.isDocResult()) {
                    this.resultList.add(ClsIdUtils.getObjectId(checkResult.getDocUri()));
                }
            }
        } catch (ExecutionException e) {
            return finishExecutionException(e, "Error getting user privileges", new Object[0]);
        }

        // Entities left over mean another round; with 250 entities this branch is taken twice
        // before the final finish.
        if (currEntityIdIndex < entityIds.size()) {
            return PHASES.phaseHasPrivilegesBatch();
        }
        return finish(resultList);
    }

}

/*
 * Handles internal creation of replica libraries in the cloud profile. The spec is validated and
 * the client token checked. A create-library activity for a subscribed library tied to the given
 * replication group is then run through the activity template, which reports to the async context.
 */
package com.vmware.cl.vapi.internal;

import com.vmware.cl.activities.CreateLibraryActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.vapi.validators.LibraryModelValidator;
import com.vmware.content.LibraryModel;
import com.vmware.contentinternal.replication.ReplicaLibraryProvider;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("internalReplicaLibraryApiEndpoint")
public class ReplicaLibraryImpl implements ReplicaLibraryProvider {

    @Autowired
    private LibraryModelValidator libraryModelValidator;

    @Autowired
    private GeneralValidator generalValidator;

    @Autowired
    private ContentLibraryActivityTemplate clActivityTemplate;

    @Override
    public void create(String clientToken, LibraryModel createSpec, String replicationGroupId,
            AsyncContext<String> asyncContext) {
        // The checks run before the activity is built, so a check that throws stops the request
        // before any activity runs.
        libraryModelValidator.validateRequired(createSpec, "createSpec");
        libraryModelValidator.validateCreateSubscribed(createSpec);
        String token = generalValidator.checkClientToken(clientToken);

        // The library is always created as subscribed. The group id must parse as a URI, because
        // URI.create throws IllegalArgumentException otherwise.
        CreateLibraryActivity activity =
                new CreateLibraryActivity(token, createSpec, LibraryModel.LibraryType.SUBSCRIBED,
                        null, URI.create(replicationGroupId));
        clActivityTemplate.run(asyncContext, activity);
    }
}

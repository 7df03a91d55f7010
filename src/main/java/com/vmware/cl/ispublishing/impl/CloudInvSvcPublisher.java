/*
 * Registered as the invSvcPublisher service only under the cls-cloud Spring profile. It accepts
 * every queued create, modify, delete or typed change and does nothing with it, so callers can
 * queue changes without checking which profile is active.
 */
package com.vmware.cl.ispublishing.impl;

import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.ChangeManager;

import java.net.URI;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("invSvcPublisher")
public class CloudInvSvcPublisher implements InvSvcPublisher {
    @Override
    public void queueCreateChange(URI resourceId, Class<? extends Structure> bindingClass) {

    }

    @Override
    public void queueModifyChange(URI resourceId, Class<? extends Structure> bindingClass) {

    }

    @Override
    public void queueDeleteChange(URI resourceId, Class<? extends Structure> bindingClass) {

    }

    /**
     * The change type is ignored too, and none of the four methods checks its arguments for null.
     */
    @Override
    public void queueChange(URI resourceId,
                            Class<? extends Structure> bindingClass,
                            ChangeManager.ChangeType changeType) {

    }
}

/*
 * Queues create, edit and delete notifications for resources with the framework change manager,
 * and is active only under the cls-enterprise profile. The three typed methods delegate to the
 * general queueChange. It converts the resource URI to its string form and hands it, with the
 * binding class and change type, to the injected change manager, so that field must be wired
 * before any call.
 */
package com.vmware.cl.ispublishing.impl;

import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.ChangeManager;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Enterprise version of an inventory service publisher.
 */
@Profile("cls-enterprise")
@Service("invSvcPublisher")
public class InvSvcPublisherImpl implements InvSvcPublisher {

    /**
     * Bound by qualifier to the framework's change manager bean.
     */
    @Autowired
    @Qualifier("publishingFrameworkChangeManager")
    private ChangeManager changeManager;

    /**
     * Each convenience method passes one change type to queueChange. Modify maps to EDIT.
     */
    @Override
    public void queueCreateChange(URI resourceId, Class<? extends Structure> bindingClass) {
        queueChange(resourceId, bindingClass, ChangeManager.ChangeType.CREATE);
    }

    @Override
    public void queueModifyChange(URI resourceId, Class<? extends Structure> bindingClass) {
        queueChange(resourceId, bindingClass, ChangeManager.ChangeType.EDIT);
    }

    @Override
    public void queueDeleteChange(URI resourceId, Class<? extends Structure> bindingClass) {
        queueChange(resourceId, bindingClass, ChangeManager.ChangeType.DELETE);
    }

    @Override
    public void queueChange(URI resourceId, Class<? extends Structure> bindingClass,
                    ChangeManager.ChangeType changeType) {
        // Calling resourceId.toString() dereferences the URI, so a null resource id throws
        // NullPointerException here before anything is queued.
        changeManager.queueChange(resourceId.toString(), bindingClass, changeType);
    }
}

package com.vmware.cl.ispublishing;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.ChangeManager;

import java.net.URI;

/**
 * An interface for publishing resource changes to the inventory service.
 */
public interface InvSvcPublisher {
    /**
     * Enqueue a resource creation so that it can be published.
     *
     * @param resourceId   id of the changed resource. Cannot be {@code null}.
     * @param bindingClass VAPI binding class of the changed resource. Cannot be
     *                     {@code null}.
     */
    void queueCreateChange(URI resourceId, Class<? extends Structure> bindingClass);

    /**
     * Enqueue a resource modification so that it can be published.
     *
     * @param resourceId   id of the changed resource. Cannot be {@code null}.
     * @param bindingClass VAPI binding class of the changed resource. Cannot be
     *                     {@code null}.
     */
    void queueModifyChange(URI resourceId, Class<? extends Structure> bindingClass);

    /**
     * Enqueue a resource deletion so that it can be published.
     *
     * @param resourceId   id of the deleted resource. Cannot be {@code null}.
     * @param bindingClass VAPI binding class of the deleted resource.
     * Cannot be {@code null}.
     */
    void queueDeleteChange(URI resourceId, Class<? extends Structure> bindingClass);

    /**
     * Enqueue a resource change of the given type so that it can be published.
     *
     * @param resourceId   id of the changed resource. Cannot be {@code null}.
     * @param bindingClass VAPI binding class of the changed resource.
     * Cannot be {@code null}.
     * @param changeType   type of change to publish. Cannot be {@code null}.
     */
    void queueChange(URI resourceId, Class<? extends Structure> bindingClass,
                     ChangeManager.ChangeType changeType);
}

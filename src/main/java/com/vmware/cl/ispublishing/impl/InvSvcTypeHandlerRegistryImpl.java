/*
 * Answers inventory service pull requests by routing each binding class to the type handler
 * registered for it. setTypeHandlers fills a map from binding class to handler. The paginator,
 * content and status callbacks each look up the handler for a reference's binding class and
 * delegate to it. An unsupported class fails an assertion when assertions are enabled. Otherwise
 * it is logged and answered with an empty paginator, null content or a deletion.
 */
package com.vmware.cl.ispublishing.impl;

import com.vmware.cl.ispublishing.InvSvcTypeHandlerRegistry;
import com.vmware.cl.ispublishing.VersionedStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.AbstractPublishingCallback;
import com.vmware.vcde.ispublishing.ChangedObjects;
import com.vmware.vcde.ispublishing.ObjectContent;
import com.vmware.vcde.ispublishing.PublishingCallback;
import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vcde.ispublishing.impl.ChangedObjectsImpl;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvSvcTypeHandlerRegistryImpl extends AbstractPublishingCallback implements
                                                                              InvSvcTypeHandlerRegistry,
                                                                              PublishingCallback {

    private static final Logger logger = LoggerFactory.getLogger(
            InvSvcTypeHandlerRegistryImpl.class);

    /**
     * Keyed by binding class; a handler appears once under each class it lists, and the concurrent
     * map lets lookups run alongside registration.
     */
    private Map<Class<? extends Structure>, InvSvcTypeHandler> typeHandlersMap;

    public InvSvcTypeHandlerRegistryImpl() {
        typeHandlersMap = new ConcurrentHashMap<>();
    }

    /**
     * Adds to the existing entries rather than replacing them. If two handlers list the same
     * binding class, the later one in the list wins. A null list throws NullPointerException.
     */
    public void setTypeHandlers(List<InvSvcTypeHandler> typeHandlers) {
        for (InvSvcTypeHandler handler : typeHandlers) {
            for (Class<? extends Structure> bindingClass : handler.getBindingClasses()) {
                typeHandlersMap.put(bindingClass, handler);
            }
        }
    }

    /**
     * pageSize is only logged; it is not passed to the handler, whose paginator chooses its own
     * page size.
     */
    @Override
    protected ObjectRefPaginator getObjectRefPaginator(Class<? extends Structure> bindingClass,
                                                       int pageSize) {
        logger.trace("retrieving all resources of type {} with page size {}", bindingClass,
                     pageSize);
        InvSvcTypeHandler handler = typeHandlersMap.get(bindingClass);
        if (handler == null) {
            // With assertions enabled this throws AssertionError; otherwise the warning is logged
            // and an empty paginator ends the pull for this class.
            assert false : "IS pull requested a binding class that is not supported (" + bindingClass
                         + ")";
            logger.warn(
                    "IS pull requested a binding class that is not supported ({}). Ignoring",
                    bindingClass);
            return new EmptyRefPaginator();
        }

        return handler.getObjectRefPaginator(bindingClass);
    }

    /**
     * opaqueData is not read. Any exception from the lookup, id parsing or handler is logged and
     * returned as null, so a failing resource looks the same as a missing one, unless assertions
     * are enabled.
     */
    @Override
    protected ObjectContent onGetObjectContent(VmodlEntityRef vmodlEntityRef, byte[] opaqueData) {

        try {
            Class<? extends Structure> bindingClass = vmodlEntityRef.getBindingClass();
            logger.debug("retrieving resource {}", vmodlEntityRef);

            InvSvcTypeHandler handler = typeHandlersMap.get(bindingClass);
            if (handler == null) {
                assert false : "IS pull requested a binding class that is not supported ("
                             + bindingClass + ")";
                logger.warn(
                        "IS pull requested a binding class that is not supported ({}). Ignoring",
                        bindingClass);
                return null;
            }

            // URI.create throws IllegalArgumentException for a malformed id, which the catch below
            // turns into a null result.
            URI id = URI.create(vmodlEntityRef.getResourceId());
            VersionedStructure versionedStructure = handler.getVersionedStructure(bindingClass,
                                                                                  id);

            if (versionedStructure == null) {
                logger.debug("resource {} could not be found", vmodlEntityRef);
                return null;
            }

            logger.debug("resource: {}, binding class: {} version: {} pulled by IS", id,
                         bindingClass, versionedStructure.getVersion());

            // A null version builds content from the structure alone; otherwise the version is
            // passed along with it.
            return (versionedStructure.getVersion() == null) ?
                    new ObjectContent(versionedStructure.getStructure()) :
                    new ObjectContent(versionedStructure.getStructure(),
                                      versionedStructure.getVersion());
        } catch (Exception e) {
            logger.error("Unable to get object content for resource {} for IS publishing",
                         vmodlEntityRef, e);
            // With assertions enabled this throws AssertionError carrying the reference, instead
            // of returning null.
            assert false : "Exception thrown when retrieving resource " + vmodlEntityRef
                         + " for IS publishing";
            return null;
        }
    }

    /**
     * Paginator that reports no pages at all, returned when no handler is registered for the
     * requested binding class.
     */
    static class EmptyRefPaginator extends ObjectRefPaginator {
        @Override
        protected boolean onHasNextPage() {
            return false;
        }

        @Override
        protected Collection<VmodlEntityRef> onGetNextPage() {
            throw new NoSuchElementException();
        }
    }

    /**
     * Sorts each requested reference into deleted or created-and-modified, depending on whether
     * its handler can still load it; the byte array values are not read. Example: with refs A
     * (found), B (handler returns null) and C (handler throws), A and C go to created-and-modified
     * and B goes to deleted.
     */
    @Override
    protected ChangedObjects onGetObjectStatus(Map<VmodlEntityRef, byte[]> vmodlEntityRefs) {
        ChangedObjectsImpl changedObjects = new ChangedObjectsImpl();

        for (VmodlEntityRef vmodlEntityRef : vmodlEntityRefs.keySet()) {
            try {
                Class<? extends Structure> bindingClass = vmodlEntityRef.getBindingClass();
                logger.debug("retrieving resource {}", vmodlEntityRef);

                InvSvcTypeHandler handler = typeHandlersMap.get(bindingClass);
                if (handler == null) {
                    assert false : "IS pull requested a binding class that is not supported ("
                                 + bindingClass + ")";
                    logger.warn(
                            "IS pull requested a binding class that is not supported ({}). "
                            + "Ignoring",
                            bindingClass);
                    // An unsupported class is reported as deleted here, whereas onGetObjectContent
                    // answers it with null content.
                    changedObjects.getDeletedVmodlEntityRefs().add(vmodlEntityRef);
                    continue;
                }

                URI id = URI.create(vmodlEntityRef.getResourceId());
                VersionedStructure versionedStructure = handler.getVersionedStructure(bindingClass,
                                                                                      id);

                if (versionedStructure == null) {
                    logger.debug("resource {} could not be found", vmodlEntityRef);

                    changedObjects.getDeletedVmodlEntityRefs().add(vmodlEntityRef);
                    continue;
                }

                // Only presence is checked; the version is not compared, so any resource that is
                // found is reported as created or modified.
                changedObjects.getCreatedAndModifiedVmodlEntityRefs().add(vmodlEntityRef);
            } catch (Exception e) {
                logger.error("Unable to get object status for resource {} for IS publishing",
                             vmodlEntityRef, e);
                assert false : "Exception thrown when retrieving resource " + vmodlEntityRef
                             + " status for IS publishing";
                // On failure the reference is kept as created or modified, so a lookup error is
                // never reported as a deletion; with assertions enabled the assert above throws
                // first.
                changedObjects.getCreatedAndModifiedVmodlEntityRefs().add(vmodlEntityRef);
            }
        }
        return changedObjects;
    }
}

package com.vmware.cl.ispublishing;

import com.vmware.vapi.bindings.Structure;

import java.net.URI;
import java.util.Collection;
import java.util.List;

/**
 * A registry for type handlers used by the inventory service publishing framework.
 */
public interface InvSvcTypeHandlerRegistry {

    /**
     * Set the available type handlers.
     *
     * @param typeHandlers a list of type handlers.
     */
    void setTypeHandlers(List<InvSvcTypeHandler> typeHandlers);

    /**
     * An interface offering type handling support to the inventory service.
     */
    interface InvSvcTypeHandler {
        /**
         * Get all supported binding classes by this type handler.
         *
         * @return a collection of all supported binding classes.
         */
        Collection<Class<? extends Structure>> getBindingClasses();

        /**
         * Get a {@link VersionedStructure} containing a structure and version, specified by a given
         * resource id and binding class.
         *
         * @param bindingClass a resource binding class.
         * @param resourceId   an id for the resource to retrieve.
         * @return a {@link VersionedStructure} which represents a requested resource.
         */
        VersionedStructure getVersionedStructure(Class<? extends Structure> bindingClass,
                                                 URI resourceId);

        /**
         * Get a {@link ContentLibraryObjectRefPaginator} for all resources of the given binding
         * class.
         *
         * @param bindingClass a resource binding class.
         * @return An instance of {@link ContentLibraryObjectRefPaginator}, which provides pages of
         *         all resources.
         */
        ContentLibraryObjectRefPaginator getObjectRefPaginator(
                Class<? extends Structure> bindingClass);
    }
}

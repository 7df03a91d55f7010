package com.vmware.cl.vcsp.clients;

import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.content.SubscribedLibraryTypes;

import java.net.URI;
import java.util.Collection;

/**
 * Reads a published library and its items from a subscription source. close() is redeclared
 * without a checked exception, so try-with-resources needs no catch for Exception.
 */
public interface Client extends AutoCloseable {
    /**
     * Get publisher library properties.
     *
     * @return library content.
     */
    VcspLibrary getLibrary();

    /**
     * Get library items.
     *
     * @param prevMarker last known item id.
     * @return items from prevMarker on.
     */
    Collection<VcspLibraryItem> getItems(URI prevMarker);

    VcspLibraryItem getItem(URI id);

    SubscribedLibraryTypes.ProbeResult getProbeResult();

    String getActualSslThumbprint();

    void prepareFile(URI fileUri);

    @Override
    void close();
}

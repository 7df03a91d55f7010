/*
 * Keeps a map from item type string to TypeAdapter, injected through setTypeAdapters. Lookups and
 * registrations read and write that same map, so setTypeAdapters must run before any other method.
 */
package com.vmware.cl.typeadapters.impl;

import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;

import java.util.Collection;
import java.util.Map;

/**
 * Registry of the TypeAdapter beans, keyed by item type.
 *
 */
public class TypeAdapterManagerImpl implements TypeAdapterManager {
    private Map<String, TypeAdapter> typeAdapters;

    @Override
    public Collection<String> getTypes() {
        // Returns the map's own key set, so types registered later appear in it.
        return typeAdapters.keySet();
    }

    @Override
    public TypeAdapter lookup(String type) {
        // Gives null for a type with no registered adapter.
        return typeAdapters.get(type);
    }

    @Override
    public void register(String type, TypeAdapter adapter) {
        typeAdapters.put(type, adapter);
    }

    public void setTypeAdapters(Map<String, TypeAdapter> typeAdapters) {
        this.typeAdapters = typeAdapters;
    }
}

/*
 * Converts vAPI Structure values to and from JSON text.
 */
package com.vmware.cl.typeadapters;

import com.vmware.vapi.bindings.Structure;

public interface TypeAdapterJsonMapper {
    String toJson(Structure structure);
    <T extends Structure> T fromJson(Class<T> structureClass, String json);
}

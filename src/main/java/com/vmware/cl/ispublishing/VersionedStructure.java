/*
 * Pairs a binding structure with an optional numeric version.
 */
package com.vmware.cl.ispublishing;

import com.vmware.vapi.bindings.Structure;

/**
 * A type which represents a particular version of a structure.
 */
public class VersionedStructure {
    private Structure structure;
    private Long version;

    /**
     * The string must parse as a decimal long; a null or non-numeric string throws
     * NumberFormatException.
     */
    public VersionedStructure(Structure structure, String version) {
        this(structure, Long.valueOf(version));
    }

    public VersionedStructure(Structure structure, Long version) {
            this.structure = structure;
            this.version = version;
    }

    public Long getVersion() {
        return version;
    }

    public Structure getStructure() {
        return structure;
    }
}

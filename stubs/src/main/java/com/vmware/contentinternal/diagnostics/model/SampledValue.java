// Stand-in for the absent com.vmware.contentinternal.diagnostics.model type SampledValue: only the members this project calls.
package com.vmware.contentinternal.diagnostics.model;

import com.vmware.vapi.bindings.Structure;

/**
 * A sampled diagnostic value.
 */
public class SampledValue implements Structure {
}

// Stand-in for the absent com.vmware.vapi.data type DataValue: only the members this project calls.
package com.vmware.vapi.data;

/**
 * A node of the dynamic data-value tree.
 */
public abstract class DataValue {
   public abstract DataType getType();

   /** A deep copy of this value. */
   public abstract DataValue copy();
}

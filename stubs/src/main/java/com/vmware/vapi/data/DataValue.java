// Stand-in for the absent com.vmware.vapi.data type DataValue: only the members this project calls.
package com.vmware.vapi.data;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A node of the dynamic data-value tree.
 */
public abstract class DataValue {
   public abstract DataType getType();

   /** A deep copy of this value. */
   public abstract DataValue copy();

   /** A string value, as the API front end reads a data value given as JSON text. */
   @JsonCreator
   public static DataValue of(String text) {
      return new StringValue(text);
   }
}

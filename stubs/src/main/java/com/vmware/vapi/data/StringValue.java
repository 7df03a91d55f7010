// Stand-in for the absent com.vmware.vapi.data type StringValue: only the members this project calls.
package com.vmware.vapi.data;

/**
 * A string data value.
 */
public class StringValue extends DataValue {
   private final String value;

   public StringValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }

   @Override
   public DataType getType() {
      return DataType.STRING;
   }

   @Override
   public DataValue copy() {
      return new StringValue(value);
   }

   @Override
   public String toString() {
      return value;
   }
}

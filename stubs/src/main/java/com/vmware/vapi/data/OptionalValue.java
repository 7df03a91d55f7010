// Stand-in for the absent com.vmware.vapi.data type OptionalValue: only the members this project calls.
package com.vmware.vapi.data;

/**
 * An optional data value: set (holding a value) or unset.
 */
public class OptionalValue extends DataValue {
   private final DataValue value;

   /** An unset optional. */
   public OptionalValue() {
      this(null);
   }

   public OptionalValue(DataValue value) {
      this.value = value;
   }

   public boolean isSet() {
      return value != null;
   }

   /** The held structure; IllegalStateException if unset or not a structure. */
   public StructValue getStruct() {
      if (!(value instanceof StructValue)) {
         throw new IllegalStateException("Optional value holds no structure");
      }
      return (StructValue) value;
   }

   @Override
   public DataType getType() {
      return DataType.OPTIONAL;
   }

   @Override
   public DataValue copy() {
      return new OptionalValue(value == null ? null : value.copy());
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}

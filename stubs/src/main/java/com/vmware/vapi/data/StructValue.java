// Stand-in for the absent com.vmware.vapi.data type StructValue: only the members this project calls.
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A structure data value: named fields in insertion order.
 */
public class StructValue extends DataValue {
   private final Map<String, DataValue> fields = new LinkedHashMap<>();

   /** Sets (or replaces) a field. */
   public void setField(String name, DataValue value) {
      fields.put(name, value);
   }

   /** The field's value; IllegalArgumentException if the structure has no such field. */
   public DataValue getField(String name) {
      if (!fields.containsKey(name)) {
         throw new IllegalArgumentException("Structure has no field " + name);
      }
      return fields.get(name);
   }

   /** The text of a string field. */
   public String getString(String name) {
      DataValue value = getField(name);
      if (!(value instanceof StringValue)) {
         throw new IllegalArgumentException("Field " + name + " is not a string");
      }
      return ((StringValue) value).getValue();
   }

   @Override
   public DataType getType() {
      return DataType.STRUCTURE;
   }

   @Override
   public DataValue copy() {
      StructValue copy = new StructValue();
      for (Map.Entry<String, DataValue> field : fields.entrySet()) {
         copy.setField(field.getKey(), field.getValue() == null ? null : field.getValue().copy());
      }
      return copy;
   }

   @Override
   public String toString() {
      return fields.toString();
   }
}

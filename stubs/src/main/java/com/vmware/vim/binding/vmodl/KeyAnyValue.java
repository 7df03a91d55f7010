// Stand-in for the absent com.vmware.vim.binding.vmodl type KeyAnyValue: only the members this project calls.
package com.vmware.vim.binding.vmodl;

/**
 * A key with a value of any type.
 */
public class KeyAnyValue {
   private String key;
   private Object value;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}

// Stand-in for the absent com.vmware.vim.binding.sca.configuration.metadata type XSFacet: only the members this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * One constraint on a value: its kind and its operand.
 */
public class XSFacet {
   private XSFacetType type;
   private Object value;

   public XSFacetType getType() {
      return type;
   }

   public void setType(XSFacetType type) {
      this.type = type;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}

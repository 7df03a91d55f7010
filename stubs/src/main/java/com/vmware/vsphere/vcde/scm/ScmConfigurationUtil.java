// Stand-in for the absent com.vmware.vsphere.vcde.scm type ScmConfigurationUtil: only the members this project calls.
package com.vmware.vsphere.vcde.scm;

import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * Builders for configuration metadata.
 */
public final class ScmConfigurationUtil {
   private ScmConfigurationUtil() {
   }

   public static PropertyDescriptor prop(String name, String title, String description,
         TypeDescriptor type, XSFacet[] facets, boolean readOnly, KeyAnyValue[] attributes) {
      PropertyDescriptor prop = new PropertyDescriptor();
      prop.setName(name);
      prop.setTitle(title);
      prop.setDescription(description);
      prop.setType(type);
      prop.setFacets(facets);
      prop.setReadOnly(readOnly);
      prop.setAttributes(attributes);
      return prop;
   }

   /** A value type by name. */
   public static TypeDescriptor type(String name) {
      TypeDescriptor type = new TypeDescriptor();
      type.setName(name);
      return type;
   }

   /** A composite type named by its title text key. */
   public static TypeDescriptor type(String title, String label, String description,
         PropertyDescriptor[] properties) {
      TypeDescriptor type = type(title);
      type.setLabel(label);
      type.setDescription(description);
      type.setProperties(properties);
      return type;
   }

   public static XSFacet facet(XSFacetType.XSFacetTypeChoice choice, Object value) {
      XSFacetType type = new XSFacetType();
      type.setChoice(choice.name());
      XSFacet facet = new XSFacet();
      facet.setType(type);
      facet.setValue(value);
      return facet;
   }

   /** A flag attribute: the name with the value true. */
   public static KeyAnyValue attr(String name) {
      KeyAnyValue attr = new KeyAnyValue();
      attr.setKey(name);
      attr.setValue(Boolean.TRUE);
      return attr;
   }
}

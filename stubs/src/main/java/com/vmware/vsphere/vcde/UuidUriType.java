// Stand-in for the absent com.vmware.vsphere.vcde type UuidUriType: only the members this project calls.
package com.vmware.vsphere.vcde;

import java.net.URI;

/**
 * Hibernate type keeping a java.net.URI (an id, a bare UUID) in a VARCHAR column as its text;
 * null is SQL NULL.
 */
public class UuidUriType extends BinaryStringType {
   @Override
   public Class<?> returnedClass() {
      return URI.class;
   }

   @Override
   protected Object fromText(String text) {
      return URI.create(text);
   }
}

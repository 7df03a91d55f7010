/*
 * Copies the description, name, vendor and version of a type adapter into a new API type info
 * structure; nothing else is set and no other state is read.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.content.TypeTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TypeAdapterToTypeTypesInfoConverter implements Converter<TypeAdapter, TypeTypes.Info>{

   @Override
   public TypeTypes.Info convert(TypeAdapter source) {
      TypeTypes.Info info = new TypeTypes.Info();
      info.setDescription(source.getDescription());
      info.setName(source.getName());
      info.setVendor(source.getVendor());
      info.setVersion(source.getVersion());
      return info;
   }

}

/*
 * Turns a local-library update spec into a library model holding only the local type, the name and
 * the description; every other field of the model stays at its default.
 */
package com.vmware.cl.vapi.converters.local;

import com.vmware.content.LibraryModel;
import com.vmware.contentinternal.local.LibraryTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class UpdateSpecToLibraryModelConverter implements Converter<LibraryTypes.UpdateSpec, LibraryModel> {

   @Override
   public LibraryModel convert(LibraryTypes.UpdateSpec source) {
      LibraryModel library = new LibraryModel();
      library.setType(LibraryModel.LibraryType.LOCAL);
      library.setName(source.getName());
      library.setDescription(source.getDescription());
      return library;
   }

}

/*
 * Lists the library item types the server supports, building the list from TypeAdapterManager on
 * the first call and returning that cached list on every later call.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.vapi.converters.TypeAdapterToTypeTypesInfoConverter;
import com.vmware.content.TypeProvider;
import com.vmware.content.TypeTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("typeApiEndpoint")
public class TypeImpl implements TypeProvider {

   @Autowired
   private TypeAdapterToTypeTypesInfoConverter typeAdapterToTypeTypesInfoConverter;

   @Autowired
   private TypeAdapterManager typeAdapterManager;

   /**
    * Null until the first list call fills it; afterwards the same list instance is returned, so
    * types added to the manager later do not appear.
    */
   private List<TypeTypes.Info> cachedTypeSupport = null;

   @Override
   public void list(AsyncContext<List<TypeTypes.Info>> asyncContext) {
      if (cachedTypeSupport == null) {
         // Convert all type adapters to a list of Info on the first call
         // of the API and cache the result for reuse.
         Collection<String> typeIds = typeAdapterManager.getTypes();
         List<TypeTypes.Info> result = new ArrayList<TypeTypes.Info>(typeIds.size());
         for (String typeId : typeIds) {
            TypeTypes.Info typeTypeInfo =
                  typeAdapterToTypeTypesInfoConverter.convert(typeAdapterManager.lookup(typeId));
            // Each entry's type is set after conversion to the id it was looked up under, so every
            // entry carries the same key as in typeAdapterManager.
            typeTypeInfo.setType(typeId);
            result.add(typeTypeInfo);
         }
         cachedTypeSupport = result;
      }
      asyncContext.setResult(cachedTypeSupport);
   }
}

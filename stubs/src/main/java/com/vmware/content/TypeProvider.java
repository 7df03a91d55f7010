// Stand-in for the absent com.vmware.content type TypeProvider: only the members this project calls.
package com.vmware.content;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the item type service. */
public interface TypeProvider {
   void list(AsyncContext<List<TypeTypes.Info>> asyncContext);
}

// Stand-in for the absent com.vmware.contentinternal type InvQueryServiceProvider: only the members this project calls.
package com.vmware.contentinternal;

import java.util.List;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of inventory queries by id and binding class.
 */
public interface InvQueryServiceProvider {
   void query(String id, String bindingClass, AsyncContext<List<Structure>> asyncContext);

   void queryXml(String id, String bindingClass, AsyncContext<String> asyncContext);

   void synchronizedQuery(String id, String bindingClass, AsyncContext<List<Structure>> asyncContext);

   void synchronizedQueryXml(String id, String bindingClass, AsyncContext<String> asyncContext);
}

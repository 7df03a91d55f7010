// Stand-in for the absent com.vmware.content.library.item type UpdateSessionProvider: only the members this project calls.
package com.vmware.content.library.item;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the update session service. */
public interface UpdateSessionProvider {
   void cancel(String updateSessionId, AsyncContext<Void> asyncContext);
   void complete(String updateSessionId, AsyncContext<Void> asyncContext);
   void create(String clientToken, UpdateSessionModel createSpec, AsyncContext<String> asyncContext);
   void delete(String updateSessionId, AsyncContext<Void> asyncContext);
   void fail(String updateSessionId, String clientErrorMessage, AsyncContext<Void> asyncContext);
   void get(String updateSessionId, AsyncContext<UpdateSessionModel> asyncContext);
   void keepAlive(String updateSessionId, Long progress, AsyncContext<Void> asyncContext);
   void list(String libraryItemId, AsyncContext<List<String>> asyncContext);
   void update(String updateSessionId, UpdateSessionModel updateSpec, AsyncContext<Void> asyncContext);
}

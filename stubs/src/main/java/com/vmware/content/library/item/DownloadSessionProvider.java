// Stand-in for the absent com.vmware.content.library.item type DownloadSessionProvider: only the members this project calls.
package com.vmware.content.library.item;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the download session service. */
public interface DownloadSessionProvider {
   void cancel(String downloadSessionId, AsyncContext<Void> asyncContext);
   void create(String clientToken, DownloadSessionModel createSpec, AsyncContext<String> asyncContext);
   void delete(String downloadSessionId, AsyncContext<Void> asyncContext);
   void fail(String downloadSessionId, String clientErrorMessage, AsyncContext<Void> asyncContext);
   void get(String downloadSessionId, AsyncContext<DownloadSessionModel> asyncContext);
   void keepAlive(String downloadSessionId, Long progress, AsyncContext<Void> asyncContext);
   void list(String libraryItemId, AsyncContext<List<String>> asyncContext);
}

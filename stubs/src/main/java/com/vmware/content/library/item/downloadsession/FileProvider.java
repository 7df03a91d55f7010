// Stand-in for the absent com.vmware.content.library.item.downloadsession type FileProvider: only the members this project calls.
package com.vmware.content.library.item.downloadsession;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the download session file service. */
public interface FileProvider {
   void get(String downloadSessionId, String fileName, AsyncContext<FileTypes.Info> asyncContext);
   void list(String downloadSessionId, AsyncContext<List<FileTypes.Info>> asyncContext);
   void prepare(String downloadSessionId, String fileName, FileTypes.EndpointType endpointType,
         AsyncContext<FileTypes.Info> asyncContext);
}

// Stand-in for the absent com.vmware.content.library.item.updatesession type FileProvider: only the members this project calls.
package com.vmware.content.library.item.updatesession;

import java.util.List;

import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the update session file service. */
public interface FileProvider {
   void add(String updateSessionId, FileTypes.AddSpec fileSpec, AsyncContext<FileTypes.Info> asyncContext);
   void get(String updateSessionId, String fileName, AsyncContext<FileTypes.Info> asyncContext);
   void list(String updateSessionId, AsyncContext<List<FileTypes.Info>> asyncContext);
   void probe(TransferEndpoint sourceEndpoint, AsyncContext<FileTypes.ProbeResult> asyncContext);
   void remove(String updateSessionId, String fileName, AsyncContext<Void> asyncContext);
   void validate(String updateSessionId, AsyncContext<FileTypes.ValidationResult> asyncContext);
}

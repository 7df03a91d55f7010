// Stand-in for the absent com.vmware.content type Library: only the members this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

/** Client side of the library service. */
public interface Library extends Service {
   void get(String libraryId, AsyncCallback<LibraryModel> callback);
}

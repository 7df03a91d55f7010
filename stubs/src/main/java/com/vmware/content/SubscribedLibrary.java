// Stand-in for the absent com.vmware.content type SubscribedLibrary: only the members this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

/** Client side of the subscribed library service. */
public interface SubscribedLibrary extends Service {
   void create(String clientToken, LibraryModel createSpec, AsyncCallback<String> callback);
   void delete(String libraryId);
   void delete(String libraryId, AsyncCallback<Void> callback);
   void get(String libraryId, AsyncCallback<LibraryModel> callback);
   void sync(String libraryId);
   void update(String libraryId, LibraryModel updateSpec, AsyncCallback<Void> callback);
}

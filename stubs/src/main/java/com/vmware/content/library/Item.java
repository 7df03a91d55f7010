// Stand-in for the absent com.vmware.content.library type Item: only the members this project calls.
package com.vmware.content.library;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

/** Client side of the library item service. */
public interface Item extends Service {
   void find(ItemTypes.FindSpec spec, AsyncCallback<List<String>> callback);
   void get(String libraryItemId, AsyncCallback<ItemModel> callback);
   void list(String libraryId, AsyncCallback<List<String>> callback);
}

// Stand-in for the absent com.vmware.contentinternal.library type SubscribedItems: only the members this project calls.
package com.vmware.contentinternal.library;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

/**
 * Client of a subscriber's SubscribedItems service.
 */
public interface SubscribedItems extends Service {
   void create(SubscribedItemsTypes.CreateSpec spec, AsyncCallback<String> asyncCallback);

   void delete(String libraryItem, AsyncCallback<Void> asyncCallback);

   void set(String libraryItem, SubscribedItemsTypes.SetSpec spec, AsyncCallback<Void> asyncCallback);
}

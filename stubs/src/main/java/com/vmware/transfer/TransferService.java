// Stand-in for the absent com.vmware.transfer type TransferService: only the members this project calls.
package com.vmware.transfer;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;

/**
 * Client of the transfer service: sessions of items copied between endpoints.
 */
public interface TransferService extends Service {
   /** Creates a session for the items and returns its id. */
   String createSession(String clientToken, List<TransferItem> items, InvocationConfig invocationConfig);

   void createSession(String clientToken, List<TransferItem> items, AsyncCallback<String> asyncCallback,
         InvocationConfig invocationConfig);

   void addItems(String sessionId, List<TransferItem> items, InvocationConfig invocationConfig);

   TransferItemState getItemState(String sessionId, String itemName);

   List<TransferItemState> getItemStates(String sessionId);

   void getItemStates(String sessionId, AsyncCallback<List<TransferItemState>> asyncCallback);

   void releaseSession(String sessionId, AsyncCallback<Void> asyncCallback);
}

// Stand-in for the absent com.vmware.content.library type SubscriptionsProvider: only the members this project calls.
package com.vmware.content.library;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the subscriptions service. */
public interface SubscriptionsProvider {
   void create(String clientToken, String library, SubscriptionsTypes.CreateSpec spec,
         AsyncContext<String> asyncContext);
   void delete(String library, String subscription, AsyncContext<Void> asyncContext);
   void get(String library, String subscription, AsyncContext<SubscriptionsTypes.Info> asyncContext);
   void list(String library, AsyncContext<List<SubscriptionsTypes.Summary>> asyncContext);
   void update(String library, String subscription, SubscriptionsTypes.UpdateSpec spec,
         AsyncContext<Void> asyncContext);
}

// Stand-in for the absent com.vmware.content.library type Subscriptions: only the members this project calls.
package com.vmware.content.library;

import java.util.List;

import com.vmware.vapi.bindings.Service;

/** Client side of the subscriptions service. */
public interface Subscriptions extends Service {
   List<SubscriptionsTypes.Summary> list(String library);
}

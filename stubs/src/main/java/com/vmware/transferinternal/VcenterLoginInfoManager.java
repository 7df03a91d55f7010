// Stand-in for the absent com.vmware.transferinternal type VcenterLoginInfoManager: only the members this project calls.
package com.vmware.transferinternal;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

/**
 * Client of the transfer service's store of management-server logins.
 */
public interface VcenterLoginInfoManager extends Service {
   /** Replaces the stored logins. */
   void setLoginInfos(List<VcenterLoginInfoManagerTypes.VcenterLoginInfo> loginInfos,
         AsyncCallback<Void> asyncCallback);
}

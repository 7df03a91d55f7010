// Stand-in for the absent com.vmware.cis type Session: only the members this project calls.
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;

/**
 * Client of the session service.
 */
public interface Session extends Service {
}

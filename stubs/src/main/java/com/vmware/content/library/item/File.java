// Stand-in for the absent com.vmware.content.library.item type File: only the members this project calls.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.Service;

/** Client side of the library item file service. */
public interface File extends Service {
}

// Stand-in for the absent com.vmware.content.library.item type DownloadSession: only the members this project calls.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.Service;

/** Client side of the download session service. */
public interface DownloadSession extends Service {
}

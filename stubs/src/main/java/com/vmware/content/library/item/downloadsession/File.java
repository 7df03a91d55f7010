// Stand-in for the absent com.vmware.content.library.item.downloadsession type File: only the members this project calls.
package com.vmware.content.library.item.downloadsession;

import com.vmware.vapi.bindings.Service;

/** Client side of the download session file service. */
public interface File extends Service {
}

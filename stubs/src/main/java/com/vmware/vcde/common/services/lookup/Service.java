// Stand-in for the absent com.vmware.vcde.common.services.lookup type Service: only the members this project calls.
package com.vmware.vcde.common.services.lookup;

/**
 * Services whose end points can be looked up.
 */
public enum Service {
   ContentLibraryService, TransferService
}

// Stand-in for the absent com.vmware.vim.vmomi.server.http type Endpoint: only the members this project calls.
package com.vmware.vim.vmomi.server.http;

/**
 * A network endpoint the HTTP server listens on.
 */
public interface Endpoint {
   String getHost();

   int getPort();
}

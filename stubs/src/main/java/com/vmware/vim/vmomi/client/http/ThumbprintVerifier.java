// Stand-in for the absent com.vmware.vim.vmomi.client.http type ThumbprintVerifier: only the members this project calls.
package com.vmware.vim.vmomi.client.http;

/**
 * Decides which server certificate thumbprints a client accepts.
 */
public interface ThumbprintVerifier {
}

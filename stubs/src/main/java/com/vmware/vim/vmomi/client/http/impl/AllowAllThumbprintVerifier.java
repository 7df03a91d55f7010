// Stand-in for the absent com.vmware.vim.vmomi.client.http.impl type AllowAllThumbprintVerifier: only the members this project calls.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/**
 * Accepts every thumbprint.
 */
public class AllowAllThumbprintVerifier implements ThumbprintVerifier {
}

// Stand-in for the absent com.vmware.vim.sso.client type SamlToken: only the members this project calls.
package com.vmware.vim.sso.client;

/**
 * A security token that lets a service act for a user.
 */
public class SamlToken {
}

// Stand-in for the absent com.vmware.cis.cm.common type ScmDataTypes: only the members this project calls.
package com.vmware.cis.cm.common;

/**
 * Data types of configuration values.
 */
public enum ScmDataTypes {
   STRING, INTEGER
}

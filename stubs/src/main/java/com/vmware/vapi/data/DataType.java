// Stand-in for the absent com.vmware.vapi.data type DataType: only the members this project calls.
package com.vmware.vapi.data;

/**
 * Kind of a dynamic data value.
 */
public enum DataType {
   STRING,
   STRUCTURE,
   OPTIONAL
}

/*
 * Holds one key constant, the string "type-metadata".
 */
package com.vmware.cl.vcsp.json;

public final class TaggingInternalKeys {

	public static final String TYPE_ADAPTER_KEY = "type-metadata";
	
	
}

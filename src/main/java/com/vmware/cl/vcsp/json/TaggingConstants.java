/*
 * Holds the fixed string values for a metadata tag's visibility, domain and value type. Visibility
 * and domain values are upper case, while the value type names use mixed case, such as "Datetime".
 */
package com.vmware.cl.vcsp.json;

public final class TaggingConstants {

	public static final String VISIBILITY_READONLY = "READONLY";
	public static final String VISIBILITY_PRIVATE = "PRIVATE";
	public static final String VISIBILITY_READWRITE = "READWRITE";
	
	public static final String DOMAIN_GENERAL = "GENERAL";
	public static final String DOMAIN_SYSTEM = "SYSTEM";
	
	public static final String TYPE_STRING = "String";
	public static final String TYPE_BOOLEAN = "Boolean";
	public static final String TYPE_DATETIME = "Datetime";
	public static final String TYPE_NUMBER = "Number";
	
	// For internal use in the CL
	public static final String DOMAIN_INTERNAL = "INTERNAL";
	
}

/*
 * String identifiers for the ISO, OVF and VM template library item types.
 */
package com.vmware.cl.typeadapters;

public class TypeAdapterConstants {
    public static final String ISO_ITEM_TYPE = "iso";
    public static final String OVF_ITEM_TYPE = "ovf";
    public static final String VMTX_ITEM_TYPE = "vm-template";
}

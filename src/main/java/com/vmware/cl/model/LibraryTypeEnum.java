/*
 * Two library kinds; the view model stores each constant by name.
 */
package com.vmware.cl.model;

public enum LibraryTypeEnum {
   LOCAL,
   SUBSCRIBED
}

/*
 * Status of an orphan file record, stored by name.
 */
package com.vmware.cl.model;

public enum OrphanFileStatusEnum {
   DELETING,
   ERROR
}

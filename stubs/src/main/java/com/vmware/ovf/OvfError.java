// Stand-in for the absent com.vmware.ovf type OvfError: only the members this project calls.
package com.vmware.ovf;

/** Kinds of OVF issues. */
public enum OvfError {
   /** The text is not well-formed XML or not an OVF envelope. */
   PARSE_ERROR,
   /** The descriptor could not be read. */
   IO_ERROR,
   /** A required attribute or element is missing. */
   MISSING_VALUE,
   /** A value cannot be understood. */
   INVALID_VALUE,
   /** A required section no handler knows. */
   UNHANDLED_SECTION,
   /** The tree cannot be written as a descriptor. */
   GENERATE_ERROR
}

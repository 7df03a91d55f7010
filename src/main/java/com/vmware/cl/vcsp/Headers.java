/*
 * Holds the HTTP header name that carries a VCSP operation id.
 */
package com.vmware.cl.vcsp;

public final class Headers {
   public static final String VCSP_OPID = "Vcsp-Op-Id";
}

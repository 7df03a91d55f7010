// Stand-in for the absent com.vmware.vapi.client.exception type TransportProtocolException: only the members this project calls.
package com.vmware.vapi.client.exception;

/**
 * A client call failed in the transport protocol; unchecked.
 */
public class TransportProtocolException extends RuntimeException {
   private static final long serialVersionUID = 1L;
}

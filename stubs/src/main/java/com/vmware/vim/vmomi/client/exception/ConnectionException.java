// Stand-in for the absent com.vmware.vim.vmomi.client.exception type ConnectionException: only the members this project calls.
package com.vmware.vim.vmomi.client.exception;

/**
 * A client could not connect to its server; unchecked.
 */
public class ConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}

/*
 * Wraps a storage failure either as a message or as an underlying cause. The cause form keeps the
 * original exception, so callers that unwrap it can still inspect it.
 */
package com.vmware.cl.storage.exceptions;

/**
 * A file operation on a storage backing failed. Unchecked, since it is thrown from callables and
 * from methods that declare no throws clause; callers test for it as the cause of a failed future.
 */
public class FileOperationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public FileOperationException(String message) {
      super(message);
   }

   public FileOperationException(Throwable cause) {
      super(cause);
   }
}

package com.vmware.cl.typeadapter;

/**
 * {@link TypeAdapterException} is thrown when resolution or type tasks fail.
 */
public class TypeAdapterException extends RuntimeException {
   /** Default serial version id. */
   private static final long serialVersionUID = 1L;
   /**
    * This is unchecked, so callers are not forced to catch it. The no-arg form leaves the message
    * null.
    */
   public TypeAdapterException() {
   }
   public TypeAdapterException(Throwable cause) {
      super(cause);
   }
   public TypeAdapterException(String message) {
      super(message);
   }
   public TypeAdapterException(String message, Throwable cause) {
      super(message, cause);
   }
}

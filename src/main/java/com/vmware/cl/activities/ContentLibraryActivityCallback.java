package com.vmware.cl.activities;

import com.google.common.util.concurrent.FutureCallback;
import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ContentLibraryActivityCallback implements {@link FutureCallback} interface and based on the
 * returned result from the underneath call updates the state of the corresponding Vapi ctx.
 */
public class ContentLibraryActivityCallback<T> implements FutureCallback<T> {

   /**
    * Class logger.
    */
   private static final Logger logger = LoggerFactory
         .getLogger(ContentLibraryActivityCallback.class);

   /**
    * The {@link AsyncContext<T>} object to be updated after the completion of the future.
    */
   private final AsyncContext<T> asyncContext;

   /**
    * Stores the vapi op-id.
    */
   private final String opId;

   /**
    * Constructor
    *
    * @param asyncContext
    *           : The {@link AsyncContext<T>} object to be updated after the completion of the
    *           future.
    */
   public ContentLibraryActivityCallback(AsyncContext<T> asyncContext) {
      this.asyncContext = asyncContext;
      // The op id is captured once so every log line for this call carries it.
      this.opId = VapiUtils.getOpId(asyncContext);
   }

   @Override
   public void onSuccess(T result) {
      logger.info("vapi opId: {} - vapi call finished successfully", this.opId);
      // The result value itself is logged only at debug level.
      logger.debug("vapi opId: {} - setting result with value {}", this.opId, result);
      this.asyncContext.setResult(result);
   }

   @Override
   public void onFailure(Throwable cause) {
      logger.error("vapi opId: {} - vapi call finished with an error", this.opId, cause);

      RuntimeException exception = null;
      // Every failure is mapped to a RuntimeException for the context. Library errors use their
      // vapi form, cancellation becomes an InternalServerError, other runtime exceptions pass
      // unchanged, and checked throwables are wrapped.
      if (cause instanceof ContentLibraryException) {
         exception = ((ContentLibraryException) cause).toVapiError();
      } else if (cause instanceof CancellationException) {
         exception = VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.cancelled_operation);
      } else if (cause instanceof RuntimeException) {
         exception = (RuntimeException) cause;
      } else {
         // use some generic vapi runtime exception.
         exception = new RuntimeException(cause);
      }
      this.asyncContext.setError(exception);
   }

}

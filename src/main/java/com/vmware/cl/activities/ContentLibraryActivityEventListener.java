package com.vmware.cl.activities;

import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.impl.FutureResultActivityEvent;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.Progress;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.events.CancelationRequestedActivityEvent;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ProgressActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;

import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ContentLibraryActivityEventListener implements {@link ActivityEventListener} interface and based
 * on the result of the underneath activity updates the state of the corresponding Vapi ctx.
 *
 * @param <T>
 *           the result type of the Vapi call
 */
public class ContentLibraryActivityEventListener<T> implements ActivityEventListener {

   /**
    * Class logger.
    */
   private static final Logger logger =
         LoggerFactory.getLogger(ContentLibraryActivityEventListener.class);

   /**
    * The {@link AsyncContext<T>} object to be updated after the completion of the future.
    */
   private final AsyncContext<T> asyncContext;

   /**
    * Stores the vapi op-id.
    */
   private final String opId;

   /**
    * Used to avoid race condition between progress reported and success or error completion
    */
   private boolean done = false;

   /**
    * Used to lock when done is checked and set
    */
   private Object doneLock = new Object();

   /**
    * Constructor
    *
    * @param asyncContext
    *           : The {@link AsyncContext<T>} object to be updated after the completion of the
    *           future.
    */
   public ContentLibraryActivityEventListener(AsyncContext<T> asyncContext) {
      this.asyncContext = asyncContext;
      // The op id is captured once so every log line for this call carries it.
      this.opId = VapiUtils.getOpId(asyncContext);
   }

   @Override
   @SuppressWarnings("unchecked")
   public void onActivityEvent(Object eventEmitter, ActivityEvent activityEvent) {
      try {
         // A FutureResultActivityEvent is treated as success, the same as a plain result.
         if (activityEvent instanceof ResultActivityEvent
               || activityEvent instanceof FutureResultActivityEvent) {
            onSuccess(activityEvent);
         } else if (activityEvent instanceof ExceptionActivityEvent) {
            onActivityError((ExceptionActivityEvent) activityEvent);
         } else if (activityEvent instanceof ProgressActivityEvent) {
            onProgress((ProgressActivityEvent) activityEvent);
         } else if (activityEvent instanceof CancelationRequestedActivityEvent) {
            onCancelRequested((CancelationRequestedActivityEvent) activityEvent);
         } else {
            logger.debug("Activity event ignored: {} (type: {})", activityEvent.toString(),
                  activityEvent.getClass().toString());
         }
      } catch (IllegalStateException e) {
         // Setting a result or error twice throws IllegalStateException. It is logged and
         // swallowed so a late event does not escape the listener.
         logger.error("opId : {} - illegal activity event state (asyncContext is already set)",
               this.opId);
      }
   }

   @SuppressWarnings("unchecked")
   private void onSuccess(ActivityEvent activityEvent) {
      logger.info("vapi opId: {} - vapi call finished successfully", this.opId);
      T result;
      // Unchecked cast: a result of the wrong type surfaces only when the caller uses it.
      if (activityEvent instanceof ResultActivityEvent) {
         result = (T) ((ResultActivityEvent) activityEvent).getResult();
      } else {
         // Activity returned a Future so we need to handle things differently
         result = (T) ((FutureResultActivityEvent) activityEvent).getResult();
      }
      logger.debug("vapi opId: {} - setting result with value {}", this.opId, result);
      // done is set under the same lock as the result, so a concurrent progress update cannot be
      // reported after completion.
      synchronized (this.doneLock) {
         this.done = true;
         this.asyncContext.setResult(result);
      }
   }

   private void onActivityError(ExceptionActivityEvent event) {
      Throwable cause = event.getException();
      logger.error("vapi opId: {} - vapi call finished with an error", this.opId, cause);

      RuntimeException exception = null;
      // Same mapping as ContentLibraryActivityCallback: the context always receives a
      // RuntimeException.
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

      // Marks completion under the lock so onProgress stops reporting.
      synchronized (this.doneLock) {
         this.done = true;
         this.asyncContext.setError(exception);
      }
   }

   private void onProgress(ProgressActivityEvent event) {
      synchronized (this.doneLock) {
         // Progress that arrives after success or error is dropped.
         if (this.done) {
            return;
         }
         // Need to turn the activity percent into a vapi progress
         final Progress p = new Progress(0, 100, event.getProgress());
         // The activity value is passed through unchanged against fixed bounds of 0 and 100.
         this.asyncContext.updateProgress(p);
      }
   }

   private void onCancelRequested(CancelationRequestedActivityEvent event) {
      // Only logs; the context is left untouched until a result or error event arrives.
      logger.info("vapi opId: {} - received cancelation request for vapi call", this.opId);
      // We cant short-circuit anything here, we can only rely on the currently running activity to
      // be canceled.
   }
}

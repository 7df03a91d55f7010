// Stand-in for the absent com.vmware.vcde.util type ExceptionUtils: only the members this project calls.
package com.vmware.vcde.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Exception helpers.
 */
public final class ExceptionUtils {
   private ExceptionUtils() {
   }

   /** Strips the wrappers (execution, invocation) around the exception that really happened. */
   public static Throwable unwrap(Throwable t) {
      Throwable current = t;
      while ((current instanceof ExecutionException || current instanceof CompletionException
            || current instanceof InvocationTargetException
            || current instanceof UndeclaredThrowableException) && current.getCause() != null) {
         current = current.getCause();
      }
      return current;
   }
}

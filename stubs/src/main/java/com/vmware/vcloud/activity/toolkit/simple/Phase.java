// Stand-in for the absent com.vmware.vcloud.activity.toolkit.simple type Phase: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * What an activity does next: call a phase method with arguments, or end with an outcome.
 */
public class Phase {
   /** The phase method to call next, or null for a terminal. */
   final Method method;
   final Object[] args;
   /** Terminal outcome; {@code keep} means "end without changing the recorded outcome". */
   final Object result;
   final Throwable error;
   final boolean keep;
   long delayMs;

   Phase(Method method, Object[] args) {
      this(method, args == null ? new Object[0] : args.clone(), null, null, false);
   }

   Phase(Object result, Throwable error, boolean keep) {
      this(null, null, result, error, keep);
   }

   private Phase(Method method, Object[] args, Object result, Throwable error, boolean keep) {
      this.method = method;
      this.args = args;
      this.result = result;
      this.error = error;
      this.keep = keep;
   }

   /**
    * Runs this phase only after the given time has passed (and all registered futures are done).
    */
   public Phase delayInMs(long ms) {
      delayMs = Math.max(0, ms);
      return this;
   }

   boolean isTerminal() {
      return method == null;
   }

   @Override
   public String toString() {
      if (method != null) {
         String list = Arrays.toString(args);
         String text = method.getDeclaringClass().getSimpleName() + "." + method.getName() + "("
               + list.substring(1, list.length() - 1) + ")";
         return delayMs > 0 ? text + " after " + delayMs + " ms" : text;
      }
      if (keep) {
         return "end";
      }
      return error != null ? "finish(" + error + ")" : "finish(" + result + ")";
   }
}

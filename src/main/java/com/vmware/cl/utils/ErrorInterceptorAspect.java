/*
 * An AspectJ aspect that runs right after a call to a public no-argument constructor of the vAPI
 * standard Error type, or any subtype, returns. It sets the new object's messages to an empty
 * list. While the loggingEnabled flag is true, it also logs a warning naming the file and line
 * that built the object.
 */
package com.vmware.cl.utils;

import java.util.Collections;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.SourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advised to all {@link com.vmware.vapi.std.errors.Error} no-argument constructors to add empty
 * error messages. Logging can be disabled via setting loggingEnabled to false
 */
@Aspect
public class ErrorInterceptorAspect {

   private static final Logger logger = LoggerFactory.getLogger(ErrorInterceptorAspect.class);

   private boolean loggingEnabled = true;

   /**
    * Error+ matches the type and every subtype, and call() places the join point at the caller, so
    * the source location used below is that of the constructing code.
    */
   @Pointcut("call(public com.vmware.vapi.std.errors.Error+.new())")
    public void scope() {}

   @AfterReturning(pointcut = "scope()", returning = "error")
   public void injectMessages(JoinPoint pjp, com.vmware.vapi.std.errors.Error error) throws Exception {
      // Done before the logging check, so the messages are replaced even when logging is off.
      error.setMessages(Collections.emptyList());
      if (isLoggingEnabled()) {
         SourceLocation sourceLocation = pjp.getSourceLocation();
         // Fallbacks used when weaving supplied no source location, so the warning is still
         // logged, reading "unknown".
         String fileName = "unknown";
         String lineNumber = "unknown";
         if (sourceLocation != null) {
            fileName = sourceLocation.getFileName();
            lineNumber = Integer.toString(sourceLocation.getLine());
         }
         logger.warn("Error created without error messages in file {}, at line {}",
                           fileName, lineNumber);
      }

   }

   public boolean isLoggingEnabled() {
      return loggingEnabled;
   }

   public void setLoggingEnabled(boolean loggingEnabled) {
      this.loggingEnabled = loggingEnabled;
   }
}

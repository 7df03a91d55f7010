// Stand-in for the absent com.vmware.vsphere.vcde.logging type Logger: only the members this project calls.
package com.vmware.vsphere.vcde.logging;

import java.text.MessageFormat;

/**
 * A logger taking MessageFormat patterns ("{0}"); hands on to SLF4J.
 */
public class Logger {
   private final org.slf4j.Logger delegate;

   public Logger(String name) {
      delegate = org.slf4j.LoggerFactory.getLogger(name);
   }

   public void error(Throwable error, String pattern, Object... args) {
      if (delegate.isErrorEnabled()) {
         delegate.error(MessageFormat.format(pattern, args), error);
      }
   }
}

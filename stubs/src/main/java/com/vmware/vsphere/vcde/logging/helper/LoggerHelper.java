// Stand-in for the absent com.vmware.vsphere.vcde.logging.helper type LoggerHelper: only the members this project calls.
package com.vmware.vsphere.vcde.logging.helper;

import com.vmware.vsphere.vcde.logging.Logger;

/**
 * Makes loggers.
 */
public final class LoggerHelper {
   private LoggerHelper() {
   }

   public static Logger getLogger(Class<?> type) {
      return new Logger(type.getName());
   }

   public static Logger getLogger(String name) {
      return new Logger(name);
   }
}

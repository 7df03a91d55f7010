/*
 * Activity event that carries a typed result alongside its source, with the result fixed at
 * construction and read through getResult.
 */
package com.vmware.cl.impl;

import com.vmware.vcloud.activity.events.ActivityEvent;

public class FutureResultActivityEvent<V> extends ActivityEvent {

   private static final long serialVersionUID = 1L;

   private final V result;

   public FutureResultActivityEvent(Object source, V result) {
      super(source);
      this.result = result;
   }

   public V getResult() {
      return result;
   }

}

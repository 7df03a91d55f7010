// Stand-in for the absent com.vmware.vim.binding.vim.event type Event: only the members this project calls.
package com.vmware.vim.binding.vim.event;

/**
 * An event posted to the management server.
 */
public class Event {
   /**
    * How serious an event is.
    */
   public enum EventSeverity {
      /**
       * The library enum also has user, which this stub leaves out.
       */
      error, warning, info
   }
}

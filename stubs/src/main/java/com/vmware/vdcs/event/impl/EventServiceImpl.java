// Stand-in for the absent com.vmware.vdcs.event.impl type EventServiceImpl: only the members this project calls.
package com.vmware.vdcs.event.impl;

import java.util.Map;
import java.util.concurrent.Future;

import com.google.common.util.concurrent.Futures;
import com.vmware.vdcs.event.EventService;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each event to the log (there is no event store here) and returns a completed future.
 */
public class EventServiceImpl implements EventService {
   private static final Logger logger = LoggerFactory.getLogger(EventServiceImpl.class);

   @Override
   public Future<Void> postEvent(String eventTypeId, Map<String, Object> args, String user,
         Object unused, String targetName, ManagedObjectReference targetRef,
         Event.EventSeverity severity, Object unused2) {
      logger.info("Event {} [{}] by user '{}' on {} ({}:{}): {}", eventTypeId, severity, user,
            targetName, targetRef == null ? null : targetRef.getType(),
            targetRef == null ? null : targetRef.getValue(), args);
      return Futures.immediateFuture(null);
   }
}

// Stand-in for the absent com.vmware.vdcs.event type EventService: only the members this project calls.
package com.vmware.vdcs.event;

import java.util.Map;
import java.util.concurrent.Future;

import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Posts audit events (type id, arguments, user, target, severity).
 */
public interface EventService {
   Future<Void> postEvent(String eventTypeId, Map<String, Object> args, String user,
         Object unused, String targetName, ManagedObjectReference targetRef,
         Event.EventSeverity severity, Object unused2);
}

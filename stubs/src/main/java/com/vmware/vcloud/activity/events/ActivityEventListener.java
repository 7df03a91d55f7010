// Stand-in for the absent com.vmware.vcloud.activity.events type ActivityEventListener: only the members this project calls.
package com.vmware.vcloud.activity.events;

/**
 * Receives the events of an activity.
 */
public interface ActivityEventListener {
   void onActivityEvent(Object eventEmitter, ActivityEvent e);
}

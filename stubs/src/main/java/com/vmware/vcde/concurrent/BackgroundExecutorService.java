// Stand-in for the absent com.vmware.vcde.concurrent type BackgroundExecutorService: only the members this project calls.
package com.vmware.vcde.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The shared pool for periodic and delayed background work.
 */
public interface BackgroundExecutorService extends ScheduledExecutorService {
}

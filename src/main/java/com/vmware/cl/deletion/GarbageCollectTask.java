package com.vmware.cl.deletion;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.vcde.concurrent.BackgroundExecutorService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * The GarbageCollectTask triggers the purge of orphan files according to the configured settings.
 */
@Component
public class GarbageCollectTask implements InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(GarbageCollectTask.class);

   /** how many seconds after system init to start refreshing the garbage collect configuration details. */
   private static final int GARBAGE_COLLECT_CONFIG_REFRESH_INITIAL_DELAY = 60;
   /** interval in seconds between subsequent refreshes of the garbage collect configuration. */
   private static final int GARBAGE_COLLECT_CONFIG_REFRESH_INTERVAL = 10 * 60;

   @Autowired
   private ClsConfiguration configuration;

   @Autowired
   private DeletionManager deletionManager;

   @Autowired
   private BackgroundExecutorService scheduledExecutor;

   @Autowired
   private TaskScheduler scheduler;

   /** the next pending garbage collect task. */
   private ScheduledFuture<?> nextGarbageCollect;

   /** the hour from which the garbage collect can be active. */
   private int garbageCollectStartHour;
   /** the hour after which the garbage collect is not active. */
   private int garbageCollectStopHour;
   /** the interval in minutes for the garbage collect. */
   private int garbageCollectInterval;

   @Override
   public void afterPropertiesSet() {

      logger.debug("Scheduling garbage collect configuration refresh");

      // No collection is scheduled until this first refresh runs, 60 seconds after startup. After
      // that, the settings are re-read every 10 minutes, counted from the end of each refresh.
      scheduledExecutor.scheduleWithFixedDelay(
            new Runnable() {
               @Override
               public void run() {
                  refreshSyncSettings();
               }
            },
            GARBAGE_COLLECT_CONFIG_REFRESH_INITIAL_DELAY,
            GARBAGE_COLLECT_CONFIG_REFRESH_INTERVAL,
            TimeUnit.SECONDS
      );
   }

   /**
    * Refreshes the garbage collect settings (start hour, stop hour, interval.)
    * If any of these values changes, the next garbage collect trigger will be updated and scheduled
    * accordingly.
    */
   public void refreshSyncSettings() {
      logger.trace("refreshing garbage collection settings.");

      int newStartHour =
            configuration.getInt(ConfigKey.LIBRARY_GARBAGECOLLECT_START_HOUR);
      int newEndHour =
            configuration.getInt(ConfigKey.LIBRARY_GARBAGECOLLECT_STOP_HOUR);
      int newInterval =
            configuration.getInt(ConfigKey.LIBRARY_GARBAGECOLLECT_SCAN_INTERVAL);

      // The three fields start at 0. If the configured start hour, stop hour and interval are all
      // 0, no trigger is ever scheduled.
      if (newStartHour != garbageCollectStartHour
            || newEndHour != garbageCollectStopHour
            || newInterval != garbageCollectInterval) {

         garbageCollectStartHour = newStartHour;
         garbageCollectStopHour = newEndHour;
         garbageCollectInterval = newInterval;

         refresh();
      }
   }

   /**
    * Updates the pending garbage collect trigger with the new settings.
    */
   private void refresh() {

      logger.debug("Garbage collecting settings are changed - start hour: {}, stop hour: {}, interval: {} minutes",
            garbageCollectStartHour, garbageCollectStopHour, garbageCollectInterval);

      // cancel existing garbage collect and update with new settings

      if (nextGarbageCollect != null) {
         logger.debug("cancelling existing garbage collect task.");
         // Passing false lets a purge that is already running finish rather than interrupting it.
         boolean wasCancelled = nextGarbageCollect.cancel(false);
         if (!wasCancelled) {
            // if it wasn't cancelled, it's probably running right now, wait for it to finish
            logger.debug("cancelling existing garbage collect task failed due to it being in current " +
                  "execution, waiting for completion");
            try {
               // This blocks the refresh thread until the running purge ends. Failures and
               // interrupts are swallowed so that the new trigger is still scheduled below.
               nextGarbageCollect.get();
            } catch (ExecutionException | InterruptedException ignore) {
            }
         }
      }

      Trigger newTrigger = createTrigger(garbageCollectStartHour, garbageCollectStopHour, garbageCollectInterval);
      nextGarbageCollect = scheduler.schedule(new GarbageCollectRunnable(), newTrigger);
   }

   /**
    * returns a garbage collect trigger according to the provided settings.
    *
    * @param startHour - the hour from which the garbage collect can be active.
    * @param endHour - the hour after which the garbage collect is not active.
    * @param interval - interval in minutes for the garbage collect.
    * @return a trigger configured for the given settings.
    */
   private Trigger createTrigger(int startHour, int endHour, int interval) {

      String cronExpression;
      // For example, start 1, stop 5, interval 15 gives "0 0/15 1-5 * * *". That fires at minutes
      // 0, 15, 30 and 45 of hours 1 through 5, with the stop hour included.
      if (startHour < endHour) {
         cronExpression = String.format("0 0/%d %d-%d * * *", interval, startHour, endHour);
      } else {
         // Handles windows that cross midnight. Start 22, stop 4 gives "0-4,22-23". Equal hours
         // also land here, and 3 and 3 gives "0-3,3-23", which is every hour.
         cronExpression = String.format("0 0/%d 0-%d,%d-23 * * *", interval, endHour, startHour);
      }

      logger.debug("new auto-sync cron expression: {}", cronExpression);

      // The single-argument CronTrigger reads hours in the server's default time zone.
      return new CronTrigger(cronExpression);
   }

   /**
   * Runnable that executes the delete of orphan files.
   */
   private class GarbageCollectRunnable implements Runnable {

      public GarbageCollectRunnable() { }

      @Override
      public void run() {
         logger.debug("garbage collecting orphan files started...");
         // This only submits one delete activity per cleanable orphan file; the deletions run
         // elsewhere.
         deletionManager.purgeOrphanFiles();
      }
   }

}

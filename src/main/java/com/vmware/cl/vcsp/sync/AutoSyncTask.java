package com.vmware.cl.vcsp.sync;

import com.vmware.cl.activities.SyncLibraryActivity;
import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vsphere.vcde.scm.RemoteConfigurationReadyEvent;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Background task that is responsible for initiating automatic background sync for subscribed
 * libraries. This will continue reading the configured settings periodically and
 * running the current ones, rescheduling if those settings change.
 */
@Component
public class AutoSyncTask implements ApplicationListener<RemoteConfigurationReadyEvent> {
   private static final Logger logger = LoggerFactory.getLogger(AutoSyncTask.class);

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private LibraryRepository libraryRepo;

   @Autowired
   private ClsConfiguration configuration;

   @Autowired
   private TaskScheduler scheduler;

   /**
    * Handle to the current cron-driven sync task. It stays null until settings first differ from
    * the defaults below, and is replaced on every reschedule.
    */
   private ScheduledFuture<?> nextSync;
   /**
    * These start at 0, so the first check reschedules only if some configured value differs from
    * zero.
    */
   private int startHour;
   private int endHour;
   private int interval;

   //start continuously checking the configuration values.
   @Override
   public void onApplicationEvent(RemoteConfigurationReadyEvent event) {
      int autoSyncRefresh = configuration.getInt(ConfigKey.LIBRARY_AUTO_SYNC_CONFIG_REFRESH);
      // Checked only when assertions are enabled with -ea.
      assert autoSyncRefresh > 0;

      // Fixed delay starts each check only after the previous one returns. refresh() can block
      // while a sync is running, so checks never overlap.
      scheduler.scheduleWithFixedDelay(new Runnable() {
         @Override
         public void run() {
            refreshSyncSettings();
         }
      }, TimeUnit.SECONDS.toMillis(autoSyncRefresh));
   }

   //lightweight check of configuration settings. Will re-schedule if anything did change
   public void refreshSyncSettings() {
      logger.trace("refreshing automatic sync settings.");
      int newStartHour = configuration.getInt(ConfigKey.LIBRARY_SUBSCRIPTION_START_HOUR);
      int newEndHour = configuration.getInt(ConfigKey.LIBRARY_SUBSCRIPTION_STOP_HOUR);
      int newInterval = configuration.getInt(ConfigKey.LIBRARY_SUBSCRIPTION_REFRESH_INTERVAL);

      if (newStartHour != startHour || newEndHour != endHour || newInterval != interval) {
         startHour = newStartHour;
         endHour = newEndHour;
         interval = newInterval;
         refresh();
      }
   }

   //update the cron expression and reschedule the task. The new cron task may kick off sync now.
   private void refresh() {
      logger.debug("Auto-sync settings changed to: {} minute intervals between hours {} and {}",
            interval, startHour, endHour);
      if (nextSync != null) {
         //attempt cancel. Allow current execution to stop on its own regardless
         logger.debug("cancelling existing auto-sync task.");
         // Passing false lets a sync that is already running finish without being interrupted.
         boolean wasCancelled = nextSync.cancel(false);
         if (!wasCancelled) {
            logger.debug(
                  "cancelling existing auto-sync task failed due to it being in current execution, waiting for completion");
            try {
               //wait for completion of the auto-sync task before rescheduling
               nextSync.get();
            } catch (ExecutionException e) {
               //ignore
            } catch (InterruptedException e) {
               //ignore
            }
         }
      }

      // The trigger is built from the fields just updated in refreshSyncSettings().
      Trigger newTrigger = createTrigger(startHour, endHour, interval);
      //rescheduling here may kick off sync if the current time matches the cron expression
      nextSync = scheduler.schedule(new AutoSyncRunnable(), newTrigger);
   }

   private Trigger createTrigger(int startHour, int endHour, int interval) {
      String cronExpression;
      if (startHour < endHour) {
         // Both hours are inclusive. For interval 30, start 2 and end 6 this gives "0 0/30 2-6 * *
         // *", which fires at minutes 0 and 30 of hours 2 through 6.
         cronExpression = String.format("0 0/%d %d-%d * * *", interval, startHour, endHour);
      } else {
         // The window wraps past midnight. For start 22 and end 4 this gives "0 0/30 0-4,22-23 * *
         // *". When start equals end, the two ranges cover the whole day.
         cronExpression = String.format("0 0/%d 0-%d,%d-23 * * *", interval, endHour, startHour);
      }

      logger.debug("new auto-sync cron expression: {}", cronExpression);
      return new CronTrigger(cronExpression);
   }

   //pages through the ids of auto-sync enabled libraries and submits a sync activity for each
   private class AutoSyncRunnable implements Runnable {

      @Override
      public void run() {
         // Checked on every firing, so disabling subscriptions stops new syncs without
         // rescheduling.
         if (!configuration.getBoolean(ConfigKey.LIBRARY_SUBSCRIPTION_ENABLED)) {
            return;
         }
         logger.debug("running automatic background sync");
         int page = 0;
         Page<URI> pagedResult;
         do {
            // Fetches 100 ids per page and stops after the page that reports no next page.
            PageRequest pageRequest = new PageRequest(page, 100);
            pagedResult = libraryRepo.findAllIdsByTypeAndAutoSyncEnabled(true, pageRequest);
            for (URI id : pagedResult.getContent()) {
               logger.debug("initiating auto-sync of library {}", id);
               SyncLibraryActivity syncLibraryActivity = new SyncLibraryActivity(id);
               // Only submits the activity and does not wait, so one run can start syncs for every
               // enabled library.
               executor.submit(syncLibraryActivity);
            }
            page++;
         } while (pagedResult.hasNext());
      }
   }
}

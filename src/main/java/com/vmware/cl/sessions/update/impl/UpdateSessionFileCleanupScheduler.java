/*
 * Spring listener that runs once the application raises ApplicationInitializedEvent. It submits a
 * CleanUpdateSessionFilesActivity built with the application startup date, which the activity
 * receives as its cutoff. The logged intent is to clean update session files created before
 * startup and never committed. The executor arrives through the constructor, so it is set before
 * any event can be handled.
 */
package com.vmware.cl.sessions.update.impl;

import com.vmware.cl.sessions.update.impl.activities.CleanUpdateSessionFilesActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.startup.ApplicationInitializedEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class UpdateSessionFileCleanupScheduler implements ApplicationListener<ApplicationInitializedEvent> {
   private static final Logger logger = LoggerFactory.getLogger(UpdateSessionFileCleanupScheduler.class);

   private final SimpleActivityExecutor executor;

   @Autowired(required = true)
   public UpdateSessionFileCleanupScheduler(SimpleActivityExecutor executor) {
      this.executor = executor;
   }

   @Override
   public void onApplicationEvent(ApplicationInitializedEvent event) {
      long contextEventTime = event.getTimestamp();
      // The startup date, not the event timestamp, is what goes to the activity; the event time is
      // only logged.
      long appStartupDate = event.getStartupDate();
      logger.debug("content event time: {}, app startup time: {}.", new Date(contextEventTime), new Date(appStartupDate));

      logger.debug("Submitting activity to start cleaning update session files that are created "
               + "before the service startup time and not committed yet");
      CleanUpdateSessionFilesActivity activity = new CleanUpdateSessionFilesActivity(new Date(appStartupDate));
      // The returned future is not kept, so the handler does not wait for the cleanup, and
      // failures of the activity are not observed here.
      this.executor.submit(activity);
   }
}

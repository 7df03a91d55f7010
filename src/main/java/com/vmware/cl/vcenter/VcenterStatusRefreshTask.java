/*
 * Under the cls-cloud profile, starts a repeating refresh of all vCenter server statuses once the
 * Spring context is refreshed. start reads the interval from configuration and schedules
 * AutoSyncRunnable at a fixed rate on the background executor. Each run only submits a new refresh
 * activity to the activity executor, so the refresh work runs there rather than on the scheduler
 * thread.
 */
package com.vmware.cl.vcenter;

import com.vmware.cl.vcenter.activities.ClaasRefreshAllVcenterServersActivity;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Profile("cls-cloud")
@Component
public class VcenterStatusRefreshTask implements ApplicationListener<ContextRefreshedEvent> {

    private final static Logger logger =
        LoggerFactory.getLogger(VcenterStatusRefreshTask.class);

    /**
     * Configuration key for the interval in seconds; when it is not set, 300 is used.
     */
    private static final String VCENTER_STATUS_REFRESH_INTERVAL_SECONDS =
        "vcenter.status.refresh.interval.seconds";

    private static final int DEFAULT_VCENTER_STATUS_REFRESH_INTERVAL_SECONDS = 300; // 300 seconds
    /**
     * With the default interval the first run comes 60 seconds after start, then at 360, 660
     * seconds and so on.
     */
    private static final int VCENTER_STATUS_REFRESH_INITIAL_DELAY = 60; // 60 seconds

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private BackgroundExecutorService scheduledExecutor;

    private int updateIntervalInSeconds;

    private class AutoSyncRunnable implements Runnable {

        @Override
        public void run() {

            logger.debug("running automatic vCenter status refresh task...");

            ClaasRefreshAllVcenterServersActivity refreshActivity = new ClaasRefreshAllVcenterServersActivity();

            // The returned result is not kept, so the tick ends right after submitting and does
            // not wait for the refresh to finish.
            executor.submit(refreshActivity);
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        start();
    }

    public void start() {

        logger.debug("Scheduling vCenter server status refresh task.");

        // Read on every start call; the value is kept in the field for the log line below.
        updateIntervalInSeconds =
            configurationService.getInt(VCENTER_STATUS_REFRESH_INTERVAL_SECONDS,
                DEFAULT_VCENTER_STATUS_REFRESH_INTERVAL_SECONDS);

        // refresh vCenter status periodically after an initial delay
        scheduledExecutor.scheduleAtFixedRate(new AutoSyncRunnable(),
            VCENTER_STATUS_REFRESH_INITIAL_DELAY,
            updateIntervalInSeconds,
            /* this time unit applies to both initialDelay and period values */
            TimeUnit.SECONDS);

        logger.debug("Scheduled vCenter server status refresh task every {} seconds.",
            updateIntervalInSeconds);
    }

}

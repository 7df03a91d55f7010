/*
 * Writes a ConfigurationModel's library subscription settings to the configuration service, one
 * setting per phase in a fixed order: sync enabled, start hour, stop hour, then maximum concurrent
 * item syncs. A null field is skipped, so only the values supplied change. A
 * ConfigurationException from any write is logged and rethrown, which stops the later phases while
 * earlier writes stay in place.
 */
package com.vmware.cl.activities;

import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.ConfigurationModel;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.scm.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This activity updates the content library configuration values.
 */
@TransientActivity
public class UpdateConfigurationActivity extends SimpleActivity<Void> {

    private static final UpdateConfigurationActivity PHASES = Phases.of(UpdateConfigurationActivity.class);

    private static final Logger logger = LoggerFactory.getLogger(UpdateConfigurationActivity.class);

    @Autowired
    @Qualifier("clsScmConfigurationService")
    private ConfigurationService configService;

    /**
     * The requested changes, where a null field means leave that setting unchanged; the
     * no-argument constructor leaves this null.
     */
    private ConfigurationModel configModel;

    public UpdateConfigurationActivity() {
    }

    public UpdateConfigurationActivity(ConfigurationModel configModel) {
        // The handle and the entity id are both newly generated, not tied to any library.
        super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());

        this.configModel = configModel;
    }

    public Phase phaseBegin() {
        final Boolean autoSyncEnabledValue = configModel.getAutomaticSyncEnabled();
        if (autoSyncEnabledValue != null) {
            setProperty(ConfigKey.LIBRARY_SUBSCRIPTION_ENABLED.keyName(), autoSyncEnabledValue);
        }

        return PHASES.phaseUdpateAutoSyncStartHour();
    }

    public Phase phaseUdpateAutoSyncStartHour() {
        final Long autoSyncStartHour = configModel.getAutomaticSyncStartHour();
        if (autoSyncStartHour != null) {
            setProperty(ConfigKey.LIBRARY_SUBSCRIPTION_START_HOUR.keyName(), autoSyncStartHour);
        }

        return PHASES.phaseUpdateAutoSyncStopHour();
    }

    public Phase phaseUpdateAutoSyncStopHour() {
        final Long autoSyncStopHour = configModel.getAutomaticSyncStopHour();
        if (autoSyncStopHour != null) {
            setProperty(ConfigKey.LIBRARY_SUBSCRIPTION_STOP_HOUR.keyName(), autoSyncStopHour);
        }

        return PHASES.phaseUpdateMaximumConcurrentSyncs();
    }

    public Phase phaseUpdateMaximumConcurrentSyncs() {
        final Long maxConcurrentSyncs = configModel.getMaximumConcurrentItemSyncs();
        if (maxConcurrentSyncs != null) {
            // The maximum concurrent item syncs value is stored under the VCSP workers key.
            setProperty(ConfigKey.LIBRARY_MAX_CONCURRENT_VCSP_WORKERS.keyName(), maxConcurrentSyncs);
        }

        return finish();
    }

    /**
     * Logs success or failure; on failure it rethrows the same exception so that the activity
     * fails at the current phase.
     */
    private void setProperty(String key, Object value) {
        try {
            configService.setProperty(key, value);
            logger.info("Configuration {} has been set to value: {}", key, value);
        } catch (ConfigurationException e) {
            logger.error("Failed to set configuration {} to value: {}", key, value, e);
            throw e;
        }
    }
}

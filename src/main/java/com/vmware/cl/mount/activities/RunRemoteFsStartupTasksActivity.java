package com.vmware.cl.mount.activities;

import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity that should be run at post startup.
 * This activity is responsible for kickstarting various other activities and waiting for them to complete
 *
 */
@TransientActivity
public class RunRemoteFsStartupTasksActivity extends SimpleActivity<Void> {

    private static final Logger logger = LoggerFactory.getLogger(RunRemoteFsStartupTasksActivity.class);
    private static final RunRemoteFsStartupTasksActivity PHASES =
            Phases.of(RunRemoteFsStartupTasksActivity.class);

    /**
     * Fixed names are enough because each run registers one future of each kind.
     */
    private static final String FUTURE_UPDATE_NFS_URI_IF_NEEDED = "update-nfs-uris-if-needed";
    private static final String FUTURE_MOUNT_REMOTE_FS_BACKINGS = "mount-remotefs-backings";

    @Autowired
    private SimpleActivityExecutor executor;

    /**
     * Default constructor
     */
    public RunRemoteFsStartupTasksActivity() {
        super();
    }

    /**
     * Constructor
     * @param handle this is activity handle
     * @param entityId the entityId ID of the entity assigned to this activity.
     */
    public RunRemoteFsStartupTasksActivity(final String handle, final String entityId) {
        super(handle, entityId);
    }

    @Override
    public Phase phaseBegin() {
        //
        // Kick-start activity to update the NFS URIs of file/nfs storage backings.
        //
        logger.debug("Submitting activity to update the NFS URIs "
                + "for NFS backed libraries.");
        // Each child activity gets a freshly generated handle and entity id.
        UpdateNfsUrisIfNeededActivity activity = new UpdateNfsUrisIfNeededActivity(
                ClsIdUtils.generateActivityHandle().toString(),
                ClsIdUtils.generateId().toString());
        
        registerFuture(FUTURE_UPDATE_NFS_URI_IF_NEEDED, this.executor.submit((activity)));

        return PHASES.phaseMountRemoteFsBackings();
    }

    /**
     * Once the NFS URI update is complete, mount the file system backed libraries
     * @return next phase
     */
    public Phase phaseMountRemoteFsBackings() {

        //
        // Make sure to wait for the NFS URIs to be updated if needed.
        //
        getFutureResultAndLogErrorIfAny(FUTURE_UPDATE_NFS_URI_IF_NEEDED,
            "There were failures while updating the NFS URIs for libraries :");
        //
        // Submit activity to mount the remote FS backed libraries.
        //
        MountRemoteFsBackingsActivity activity = new MountRemoteFsBackingsActivity(
                ClsIdUtils.generateActivityHandle().toString(),
                ClsIdUtils.generateId().toString());

        registerFuture(FUTURE_MOUNT_REMOTE_FS_BACKINGS, this.executor.submit((activity)));

        return PHASES.phaseGetMountResult();
    }

    public Phase phaseGetMountResult() {
        getFutureResultAndLogErrorIfAny(FUTURE_MOUNT_REMOTE_FS_BACKINGS, "Mount Error:");
        return finish();
    }

    /**
     * A failed child activity is only logged, so this activity always finishes without an error.
     */
    private void getFutureResultAndLogErrorIfAny(final String futureName, final String errorMessage) {
        
        try {
            this.getFutureResult(futureName);
        } catch (ExecutionException e) {
            logger.error(errorMessage, e.getCause());
        }
    }
}

package com.vmware.cl.mount.activities;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.mount.impl.MountServiceFactory;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.repositories.StorageRepository;
import com.vmware.cl.storage.validators.PathValidator;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcde.util.process.ScriptExecutionResult;
import com.vmware.vcde.util.process.ScriptExecutionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity that runs after cls-server startup and mounts all the remote file system backed
 * libraries post startup, if they are mountable.
 *
 */
@TransientActivity
public class MountRemoteFsBackingsActivity extends SimpleActivity<Void> {

    private static final Logger logger = LoggerFactory.getLogger(MountRemoteFsBackingsActivity.class);
    /**
     * Each phase names the next one by calling it on PHASES with the data it needs. The maps
     * passed along are the only state carried between phases.
     */
    private static final MountRemoteFsBackingsActivity PHASES =
            Phases.of(MountRemoteFsBackingsActivity.class);

    private static final String PING_FUTURE_PREFIX = "remote-server-ping-";
    private static final int PING_TIMEOUT = 10;
    /**
     * The -w 10 sets a ten-second deadline for ping. The trailing space separates it from the
     * quoted "$1" added per server.
     */
    private static final String PING_COMMAND = "ping -w " + PING_TIMEOUT + " ";

    @Autowired
    private LibraryRepositoryUtil libraryRepositoryUtil;

    @Autowired
    private MountServiceFactory mountServiceFactory;

    @Autowired
    private StorageRepository storageRepository;

    @Autowired
    @Qualifier("mountThreadPoolExecutor")
    private ExecutorService executorService;

    /**
     * Default constructor
     */
    public MountRemoteFsBackingsActivity() {
        super();
    }


    /**
     * Constructor
     * @param handle this is activity handle
     * @param entityId the entityId ID of the entity assigned to this activity.
     */
    public MountRemoteFsBackingsActivity(final String handle, final String entityId) {
        super(handle, entityId);
    }

    @Override
    public Phase phaseBegin() {

        // Only storages of type "file" are considered. If there are none, there is nothing to
        // mount, so the activity finishes at once.
        List<StorageModel> storages = this.storageRepository
                .findByType("file");
        if (storages.isEmpty()) {
            logger.debug("There are no libraries backed by file/ nfs backing in the system");
            return finish();
        }

        //Filter out mounted libraries and unmanaged libraries.
        Map<StorageModel, Set<LibraryEntity>> unmountedClsManagedLibrariesByStorages = new HashMap<>();

        for (StorageModel storage : storages) {
            //Don't bother if this is a nfs backing that is not stored as nfs in DB.
            if (!StorageUtil.isRemoteUriStoredInDb(storage)) {
                continue;
            }

            Set<LibraryEntity> librariesOnStorage = new HashSet<>();
            List<LibraryEntity> libs = this.libraryRepositoryUtil.findByStorageId(storage.getId());
            // Expects one library per storage. This is checked only when assertions are enabled,
            // and the loop below handles any count.
            assert libs.size() == 1;

            for (LibraryEntity lib : libs) {
                MountService mountService = this.mountServiceFactory.getMountServiceByLibraryId(lib.getId());
                // Keeps libraries that CLS manages and that are not mounted yet. The set may stay
                // empty, and an empty set contributes no server to ping.
                if (mountService.isManagedByCls(lib.getId(), storage.getStorageUri())
                        && !mountService.isMounted(lib.getId())) {
                   librariesOnStorage.add(lib);
                }
            }

            // The storage is put into the map even when its set is empty.
            unmountedClsManagedLibrariesByStorages.put(storage, librariesOnStorage); //TODO: Combine multiple storages to one library
        }

        return PHASES.phaseFilterBackingsByReachableServers(unmountedClsManagedLibrariesByStorages);
    }

    /**
     * Group the unmounted libraries by their remote server and start a ping for each server,
     * so that only backings on reachable servers get mounted.
     * @param unmountedLibrariesByStorages - unmounted libraries mapped to their storage
     * @return next phase
     */
    public Phase phaseFilterBackingsByReachableServers(Map<StorageModel, Set<LibraryEntity>> unmountedLibrariesByStorages) {

        Map<String, Set<LibraryEntity>> unmountedLibrariesByRemoteServer = new HashMap<String, Set<LibraryEntity>>();
        Map<String, String> serverPingTaskMap = new HashMap<String, String>();

        //Build a map of remote server and the list of libraries it is backing.
        for (StorageModel storage : unmountedLibrariesByStorages.keySet()) {
            // Libraries from different storages on the same server end up under one server key, so
            // each server is pinged once.
            for (LibraryEntity library : unmountedLibrariesByStorages.get(storage)) {
                URI remoteUri = StorageUtil.getRemoteFileSystemUri(storage);
                updateUnmountedLibrariesByRemoteServer(remoteUri, library, unmountedLibrariesByRemoteServer);
            }
        }

        //Run ping for all the servers.
        for (String server : unmountedLibrariesByRemoteServer.keySet()) {
            //The server is passed as a positional argument so that the shell does not interpret it.
            ProcessBuilder pingProcessBuilder = new ProcessBuilder("/bin/bash", "-c", PING_COMMAND + "\"$1\"",
                    "ping", server);
            // This only builds the task; it runs once it is submitted below.
            Callable<ScriptExecutionResult> pingTask = ScriptExecutionUtils.
                    createCallableForScript("Ping " + server, pingProcessBuilder);
            // For example, "remote-server-ping-" + "srv1" + a generated id. The id keeps the name
            // distinct on every run.
            String pingTaskName = PING_FUTURE_PREFIX + server + ClsIdUtils.generateId();
            // Keyed by server, so the next phase can look up that server's ping result.
            serverPingTaskMap.put(server, pingTaskName);
            // All pings run concurrently on the mount pool, and the next phase reads their results
            // by name.
            registerFuture(pingTaskName, executorService.submit(pingTask));
        }

        return PHASES.phaseMountRemoteSharesForLibraries(serverPingTaskMap, unmountedLibrariesByRemoteServer);
    }

    private void updateUnmountedLibrariesByRemoteServer(
            URI remoteUri, LibraryEntity libraryModel, Map<String, Set<LibraryEntity>> unmountedLibrariesByRemoteServer) {

        // A URI that is neither NFS nor a Windows share yields a null server, and HashMap keeps
        // null as a single key.
        String server = getServerFromUri(remoteUri);
        Set<LibraryEntity> libraryModels = unmountedLibrariesByRemoteServer.get(server);

        if (libraryModels != null) {
            libraryModels.add(libraryModel);
            unmountedLibrariesByRemoteServer.put(server, libraryModels);
        } else {
            Set<LibraryEntity> newLibraryModels = new HashSet<LibraryEntity>();
            newLibraryModels.add(libraryModel);
            unmountedLibrariesByRemoteServer.put(server, newLibraryModels);
        }
    }

    private String getServerFromUri(URI remoteUri) {

        if (PathValidator.isNfsScheme(remoteUri)) {
            return remoteUri.getHost();
        } else if (PathValidator.isRemoteWindowsShare(remoteUri)) {
            //Usually URIs with UNC in them should not be processed by Java. In the DB,
            //linux systems will get stored with "nfs" uri, and windows systems
            //get stored with "file" scheme.
            String authority = remoteUri.getHost();
            if (authority != null) {
                return authority;
            }
            //Path = "//<hostname>/<rest of path>
            String path = remoteUri.getPath();
            // For example, path "//srv2/share/dir" becomes "srv2/share/dir", splits into ["srv2",
            // "share/dir"] and returns "srv2".
            String[] uriSplit = path.replaceFirst("//", "").split("/", 2);
            // A path with nothing after the host gives one element, and index 0 is still returned.
            assert uriSplit.length == 2;
            return uriSplit[0];
        }

        // Any other scheme has no server.
        return null;
    }

    /**
     * Mount remote shares for libraries that adhere to the following properties:
     * 1. Are managed by CLS
     * 2. Remote server is reachable
     * 3. Not already mounted
     * @param serverPingTaskMap - Abstraction that maintains the mapping between servers and name of their ping
     *                          completion future.
     * @param unmountedLibrariesByRemoteServer - Abstraction that maps a remote server to libraries backed by it.
     * @return next phase
     */
    public Phase phaseMountRemoteSharesForLibraries(
            Map<String, String> serverPingTaskMap, Map<String, Set<LibraryEntity>> unmountedLibrariesByRemoteServer) {

        List<String> reachableRemoteServer = new ArrayList<String>();
        int numLibrariesToMount = 0;

        for (String server : serverPingTaskMap.keySet()) {
            ScriptExecutionResult pingResult = null;
            // If the ping future fails, the server is skipped and none of its libraries are
            // mounted.
            try {
                pingResult = (ScriptExecutionResult)getFutureResult(serverPingTaskMap.get(server));
            } catch (ExecutionException e) {
                logger.debug("Ping to {} was interrupted. ", server, e);
                continue;
            }

            assert pingResult != null : "pingResult should not be null";

            // A return code of 0 marks the server reachable. Any other code leaves all of its
            // libraries unmounted.
            if (pingResult.getReturnCode() == 0) {
                reachableRemoteServer.add(server);
                // This count is used only for the log line below.
                numLibrariesToMount += unmountedLibrariesByRemoteServer.get(server).size();
            } else {
                logger.debug("Ping to {} failed. ping returnCode: {}, ping output:{} ",
                        server, pingResult.getReturnCode(), pingResult.getOutput());
            }
        }

        logger.debug("Mounting remote shares for libraries backed by remote server share. "
                + "Number of mount points to mount: {}", numLibrariesToMount);

        Map<String, LibraryEntity> futureNameToLibraryModel = new HashMap<>();

        for (String server : reachableRemoteServer) {
            for (LibraryEntity lib: unmountedLibrariesByRemoteServer.get(server)) {
                // Uses the library's first storage. With one storage per library, this is the
                // storage its server came from.
                URI remoteUri = StorageUtil.getRemoteFileSystemUri(lib.getStorages().iterator().next());
                // Each mount gets a fresh future name, and futureNameToLibraryModel maps that name
                // back to the library for the result log.
                String futureName = ClsIdUtils.generateId().toString();
                // The mount service is chosen by the storage URI scheme here, whereas phaseBegin
                // chose it by library id.
                MountService mountService = this.mountServiceFactory.getMountServiceByStorageUri(remoteUri);
                registerFuture(futureName, mountService.mount(lib.getId(), remoteUri));
                futureNameToLibraryModel.put(futureName, lib);
            }
        }

        return PHASES.phaseLogResults(futureNameToLibraryModel);
    }

    /**
     * Once all the mount futures are completed, log the results. Finish with an error if any of the
     * mounts failed.
     * @param futureNameToLibraryModel - Map of futureNames to libraryModels
     * @return next phase
     */
    public Phase phaseLogResults(Map<String, LibraryEntity> futureNameToLibraryModel) {

        boolean failures = false;

        for (String futureName : this.getCompletedFutures()) {
            try {
                this.getFutureResult(futureName);
            } catch (ExecutionException e) {
                // The header line is logged only once, before the first failure.
                if (!failures) {
                    logger.info("Logging remote file system mount failures during service startup now.");
                }
                failures = true;
                LibraryEntity failedLibrary = futureNameToLibraryModel.get(futureName);
                logger.error("Remote file system mount failed for library with name={} and id={}", 
                        failedLibrary.getName(), failedLibrary.getId(), e.getCause());
            }
        }

        if (failures) {
            // Finishing with a Throwable fails this activity. The parent activity catches and logs
            // that failure without failing itself.
            return finish(new Throwable("There are mount failures for some remote file system backed libraries."));
        } else {
            logger.info("All remote file system backed libraries mounted successfully at the service startup, "
                    + "with no errors!");
        }

        return finish();
    }
}

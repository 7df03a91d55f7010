package com.vmware.cl.mount.activities;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.mount.impl.MountServiceFactory;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.repositories.StorageRepository;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity that runs at startup and fixes any NFS backings
 * that are not in the correct format e.g. file://<serverName>:/<path> instead of
 * nfs://
 *
 */
@TransientActivity
public class UpdateNfsUrisIfNeededActivity extends SimpleActivity<Void> {

    private static final Logger logger = LoggerFactory.getLogger(UpdateNfsUrisIfNeededActivity.class);
    private static final UpdateNfsUrisIfNeededActivity PHASES =
            Phases.of(UpdateNfsUrisIfNeededActivity.class);

    /**
     * This prefix is stripped from a file URI to get the local mount path that is compared against
     * the file stores.
     */
    private static final String FILE_URI_PREFIX = "file://";
    private static final String NFS_URI_PREFIX = "nfs://";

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
    public UpdateNfsUrisIfNeededActivity() {
        super();
    }

    /**
     * Constructor
     * @param handle this is activity handle
     * @param entityId the entityId ID of the entity assigned to this activity.
     */
    public UpdateNfsUrisIfNeededActivity(final String handle, final String entityId) {
        super(handle, entityId);
    }

    @Override
    public Phase phaseBegin() {

        List<StorageModel> storages = this.storageRepository
                .findByType("file");
        if (storages.isEmpty()) {
            logger.debug("There are no libraries backed by file/ nfs backing in the system");
            return finish();
        }

        Map<StorageModel, Set<LibraryEntity>> clsManagedLibrariesByRemoteFsBackings
            = new HashMap<>();

        // Unlike the mount activity, storages that already store a remote URI are included here.
        // The next phase filters them out.
        for (StorageModel storage : storages) {
            Set<LibraryEntity> librariesOnStorage = new HashSet<>();
            List<LibraryEntity> libs = this.libraryRepositoryUtil.findByStorageId(
                    storage.getId());
            assert libs.size() == 1;

            for (LibraryEntity lib : libs) {
                MountService mountService = this.mountServiceFactory
                        .getMountServiceByLibraryId(lib.getId());
                // A library with no mount service is left out.
                if (mountService != null) {
                    if (mountService.isManagedByCls(lib.getId(), storage.getStorageUri())) {
                        librariesOnStorage.add(lib);
                    }
                }
            }

            clsManagedLibrariesByRemoteFsBackings.put(storage, librariesOnStorage);
        }

        return PHASES.phaseUpdateStorageUrisForNfsBackedLibraries(
                clsManagedLibrariesByRemoteFsBackings);
    }

    /**
     * For libraries that adhere to the following properties: Update the storageUri to nfs:// uri
     * 1. Are managed by CLS
     * 2. Currently mounted
     * 3. Not stored as NFS scheme in DB
     */
    public Phase phaseUpdateStorageUrisForNfsBackedLibraries(
            final Map<StorageModel, Set<LibraryEntity>> clsManagedLibrariesByRemoteFsBackings) {

        // A single NFS mount service answers isMounted for every library here.
        MountService mountService = this.mountServiceFactory.getMountServiceByUriScheme(
                "nfs");

        // The collected storages are saved together in one call after the loop. The list is empty
        // when nothing matched.
        List<StorageModel> nfsBackingsToUpdate = new ArrayList<>();

        for (StorageModel storage : clsManagedLibrariesByRemoteFsBackings.keySet()) {
            for (LibraryEntity library
                    : clsManagedLibrariesByRemoteFsBackings.get(storage)) {

                // Only mounted libraries can be matched to an NFS file store, so unmounted ones
                // are left unchanged.
                if (!StorageUtil.isRemoteUriStoredInDb(storage)
                        && mountService.isMounted(library.getId())) {
                    URI storageUri = storage.getStorageUri();

                    //Get NFS URI if available for this mount point.
                    URI nfsUri = findNfsUriFromMountPoint(storageUri);
                    if (nfsUri != null) {
                        String compositeUri = storageUri.toString()
                            + "-ClsPathSeparator-"
                            + nfsUri.toString();
                        storage.setStorageUri(URI.create(compositeUri));
                        nfsBackingsToUpdate.add(storage);
                        logger.debug("Library {} needs storageUri update from {} to {}", library.getId(),
                                storageUri, compositeUri);
                    }
                } else if (!StorageUtil.isRemoteUriStoredInDb(storage)
                            && !mountService.isMounted(library.getId())) {
                    //Log if we could not mount this unmounted library.
                    logger.info("NFS backed library {} cannot be mounted automatically", library.getId());
                }
            }
        }

        //Update the nfs storages.
        this.storageRepository.save(nfsBackingsToUpdate);

        return finish();
    }

    /**
     * Find the NFS URI for the given mount point from list of FileStores available.
     * @param mountPoint the file URI of the mount point
     * @return The NFS URI, or null if no NFS file store is found for the mount point
     */
    private URI findNfsUriFromMountPoint(URI mountPoint) {

        String mountPointStr = mountPoint.toString().replaceFirst(FILE_URI_PREFIX, "");

        //TODO: Do not iterate over filestores list repeatedly?
        for (FileStore fs : FileSystems.getDefault().getFileStores()) {
            // The first NFS store whose description starts with the path followed by " (" wins, so
            // "/mnt/lib1" does not match a store at "/mnt/lib10".
            if (fs.toString().startsWith(mountPointStr + " (") &&
                    fs.type().equalsIgnoreCase("nfs")) {
                String nfsPath = fs.name(); //e.g. nfs-server.example:/export/path
                return URI.create(NFS_URI_PREFIX + nfsPath);
            }
        }

        return null;
    }
}

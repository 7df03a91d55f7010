package com.vmware.cl.sessions.update.impl.activities;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.UpdateSessionFileEntity;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.UpdateSessionFileRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.cl.utils.SystemUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The activity is used to clean up file data of update session files created at the given
 * startup time. On non-Windows servers it first waits, up to a configured timeout, for the
 * file storage backings of the affected libraries to become accessible, then schedules the
 * file deletions on storage and removes the session file records from the DB.
 */
@TransientActivity
public class CleanUpdateSessionFilesActivity extends SimpleActivity<Void> {

    private static final CleanUpdateSessionFilesActivity PHASES =
            Phases.of(CleanUpdateSessionFilesActivity.class);
    private static final Logger logger =
            LoggerFactory.getLogger(CleanUpdateSessionFilesActivity.class);

    /**
     * This is the wait between two checks of the library backings.
     */
    private static final int LIBRARY_BACKING_CHECK_WAIT_TIME_IN_SECONDS = 15;

    @Autowired
    private UpdateSessionFileRepository sessionFileRepo;
    @Autowired
    private LibraryRepository libRepo;
    @Autowired
    private StorageService storageService;
    @Autowired
    private GlobalConfigPropertiesUtils globalConfigUtils;

    /**
     * These fields carry state from phaseBegin into the later phases.
     */
    private Date startupDate;
    private List<UpdateSessionFileEntity> sessionFileEntities;
    private int libraryBackingCheckRetries;

    public CleanUpdateSessionFilesActivity() {

    }

    public CleanUpdateSessionFilesActivity(Date startupTime) {
        super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
        this.startupDate = startupTime;
    }

    @Override
    public Phase phaseBegin() {
        Calendar startupTime = Calendar.getInstance();
        startupTime.setTime(startupDate);
        sessionFileEntities = sessionFileRepo.findByCreationTime(startupTime);
        // With no matching session files the activity ends without touching storage or the DB.
        if (sessionFileEntities.isEmpty()) {
            return finish();
        }

        // on Windows the library backing check is skipped
        if (SystemUtils.isServerWindows()) {
            return PHASES.phaseDeleteSessionFiles();
        }

        Set<URI> libraryIds = new HashSet<>();
        for (UpdateSessionFileEntity sessionFileEntity : sessionFileEntities) {
            libraryIds.add(sessionFileEntity.getLibraryId());
        }

        int backingCheckTimeoutInS = globalConfigUtils.getUpdateSessionCleanupBackingCheckTimeoutInS();
        // Integer division: a 100 s timeout gives 6 retries, about 90 s of waiting. A timeout
        // under 15 s gives no retry, so only one check is made.
        libraryBackingCheckRetries = backingCheckTimeoutInS / LIBRARY_BACKING_CHECK_WAIT_TIME_IN_SECONDS;

        return PHASES.phaseCheckLibraryBacking(libraryIds);
    }

    /**
     * Determine whether the file storage backings of the libraries of the pending session files
     * are accessible. Libraries with non-file storage or with an existing library directory are
     * dropped from the check. While some remain and retries are left, the check is repeated after
     * LIBRARY_BACKING_CHECK_WAIT_TIME_IN_SECONDS; afterwards the cleanup continues anyway.
     * @param libraryIds Library ids of session files to delete.
     * @return Next phase in the activity.
     */
    public Phase phaseCheckLibraryBacking(Set<URI> libraryIds) {
        // Ids with no library entity are never removed, so they keep the retry going until retries
        // run out.
        Iterable<LibraryEntity> libEntities = libRepo.findAll(libraryIds);
        for (LibraryEntity libEntity : libEntities) {

            URI storageUri = getStorageUri(libEntity);
            // Only file storage can be checked on disk. Other schemes are dropped from the check.
            if (!"file".equals(storageUri.getScheme())) {
                libraryIds.remove(libEntity.getId());
                continue;
            }

            // check whether the storage backing exists
            Path libPath = StorageUtil.getLibraryPath(storageUri, libEntity.getId());
            if (Files.exists(libPath)) {
                libraryIds.remove(libEntity.getId());
            }
        }

        // The same set, now reduced, is passed to the next retry.
        if (libraryIds.size() > 0 && libraryBackingCheckRetries > 0) {
            logger.debug("Storage backings of libraries ({}) are still inaccessible, "
                                 + "retry in {} seconds", libraryIds,
                         LIBRARY_BACKING_CHECK_WAIT_TIME_IN_SECONDS);
            libraryBackingCheckRetries--;
            return PHASES.phaseCheckLibraryBacking(libraryIds)
                    .delayInMs(TimeUnit.SECONDS.toMillis(LIBRARY_BACKING_CHECK_WAIT_TIME_IN_SECONDS));
        } else if (libraryIds.size() > 0) {
            // Once retries are exhausted, cleanup continues even though backings are still
            // missing.
            logger.warn("Storage backings of libraries ({}) are still inaccessible after {} "
                                + "seconds, continue cleanup", libraryIds,
                        globalConfigUtils.getUpdateSessionCleanupBackingCheckTimeoutInS());
        }

        return PHASES.phaseDeleteSessionFiles();
    }

    private URI getStorageUri(LibraryEntity libEntity) {
        Set<StorageModel> storages = libEntity.getStorages();
        // The assert runs only when assertions are enabled. An empty set would fail on next().
        // Only the first storage is considered.
        assert (storages.size() > 0);
        StorageModel storage = storages.iterator().next();
        return storage.getStorageUri();
    }

    @SuppressWarnings("null")
    public Phase phaseDeleteSessionFiles() {
        // classify session files by update session id
        Map<URI, List<UpdateSessionFileEntity>> sessionFilesMap = new HashMap<>();
        for (UpdateSessionFileEntity sessionFileEntity : sessionFileEntities) {
            logger.debug("Deleting session file on storage: {}", sessionFileEntity);
            URI sessionId = sessionFileEntity.getKey().getSessionId();
            List<UpdateSessionFileEntity> fileEntityList = sessionFilesMap.get(sessionId);
            if (fileEntityList == null) {
                fileEntityList = new ArrayList<>();
            }
            fileEntityList.add(sessionFileEntity);
            sessionFilesMap.put(sessionId, fileEntityList);
        }

        deleteSessionFiles(sessionFilesMap);

        // The session ids are copied into a new set to pass to the DB phase.
        return PHASES.phaseDeleteSessionFilesInDb(new HashSet<>(sessionFilesMap.keySet()));
    }

    /**
     * Delete files by update session. The files of a session are collected in order to make
     * a single call to delete them in storage.
     */
    @SuppressWarnings("null")
    private void deleteSessionFiles(Map<URI, List<UpdateSessionFileEntity>> sessionFilesMap) {
        for (URI sessionId : sessionFilesMap.keySet()) {
            List<UpdateSessionFileEntity> fileEntityList = sessionFilesMap.get(sessionId);
            // The library and item ids come from the first file, so every file of a session is
            // taken to belong to the same item.
            URI libraryId = null;
            URI libraryItemId = null;
            List<String> fileUniqueNames = new ArrayList<>();
            for (UpdateSessionFileEntity sessionFileEntity : fileEntityList) {
                fileUniqueNames.add(sessionFileEntity.getFileUniqueName());
                if (libraryId == null) {
                    libraryId = sessionFileEntity.getLibraryId();
                    libraryItemId = sessionFileEntity.getLibraryItemId();
                }
            }

            // This makes one deletion call per session.
            storageService.scheduleFileDeletions(libraryId, libraryItemId, fileUniqueNames);
        }
    }

    /**
     * DB records are removed only after deletions were scheduled for every session.
     */
    public Phase phaseDeleteSessionFilesInDb(Set<URI> sessionIds) {
        for (URI sessionId : sessionIds) {
            sessionFileRepo.deleteBySessionId(sessionId);
            logger.debug("Deleted files from session {} in DB.", sessionId);
        }
        return finish();
    }
}

/*
 * Returns information about a replicated library, in a single phase: the library is checked to
 * exist and to be replicated, then it is converted by
 * LibraryEntityToReplicatedLibraryInfoConverter into the result.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.converters.replication.LibraryEntityToReplicatedLibraryInfoConverter;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.contentinternal.replication.group.LibraryTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity used to get information about a replicated library
 *
 */
@TransientActivity
public class GetReplicatedLibraryActivity extends SimpleTaskActivity<LibraryTypes.Info> {

   private static final Logger logger = LoggerFactory.getLogger(GetReplicatedLibraryActivity.class);

   @Autowired private LibraryValidator libraryValidator;
   @Autowired private LibraryEntityToReplicatedLibraryInfoConverter infoConverter;

   public GetReplicatedLibraryActivity() {
   }

   public GetReplicatedLibraryActivity(URI libraryId) {
      // The library ID passed here becomes the entity ID used for the lookups in phaseBegin.
      super(ClsIdUtils.generateActivityHandle(),
            libraryId,
            "com.vmware.content.replication.group.library.Get",
            null);
   }

   @Override
   public Phase phaseBegin() {
      LibraryEntity libEntity = libraryValidator.checkLibraryExists(getEntityId());
      // Rejects libraries that exist but are not replicated, so the converter only sees replicated
      // libraries.
      libraryValidator.checkLibraryIsReplicated(libEntity);
      logger.debug("Getting information for replicated library {} in group {}.",
            getEntityId(), libEntity.getReplicationGroupId());
      // The converted info is the activity's result; no data is written.
      return finish(infoConverter.convert(libEntity));
   }

}

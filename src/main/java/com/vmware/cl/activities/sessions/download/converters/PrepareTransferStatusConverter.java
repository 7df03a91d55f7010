/*
 * Maps a transfer status to a file prepare status. DONE becomes PREPARED, ERROR stays ERROR, and
 * any status that TransferUtils counts as in progress becomes PREPARING. Every other status throws
 * IllegalStateException.
 */
package com.vmware.cl.activities.sessions.download.converters;

import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.transfer.TransferStatus;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converter of {@link TransferStatus} to {@link FileTypes.PrepareStatus}
 *
 */
@Component
public class PrepareTransferStatusConverter implements Converter<TransferStatus, FileTypes.PrepareStatus> {

   @Override public FileTypes.PrepareStatus convert(TransferStatus prepareState) {
      assert prepareState != null;
      // DONE and ERROR are tested before the in-progress check, so their mapping does not depend
      // on what TransferUtils counts as in progress.
      if (TransferStatus.DONE.equals(prepareState)) {
         return FileTypes.PrepareStatus.PREPARED;
      } else if (TransferStatus.ERROR == prepareState) {
         return FileTypes.PrepareStatus.ERROR;
      } else if (TransferUtils.isInProgress(prepareState)) {
         return FileTypes.PrepareStatus.PREPARING;
      }
      throw new IllegalStateException(new StringBuilder("Invalid transfer state ").append(prepareState).toString());
   }
}

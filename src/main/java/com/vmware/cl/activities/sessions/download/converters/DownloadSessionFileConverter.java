/*
 * Builds the public file info record for one download session file. It copies the name, the
 * received byte count and the actual size, and hands checksum, transfer status and endpoint to
 * three injected converters. The status is converted before the error check, because the error
 * message is set only when the converted status is ERROR. The three download file activities call
 * this for each file that has a session file record.
 */
package com.vmware.cl.activities.sessions.download.converters;

import com.vmware.cl.activities.sessions.converters.ChecksumInfoConverter;
import com.vmware.cl.activities.sessions.converters.TsTransferEndpointConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.content.library.item.downloadsession.FileTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts {@link DownloadSessionFile} to {@link com.vmware.content.library.item.downloadsession.FileTypes.Info}
 *
 */
@Component
public class DownloadSessionFileConverter implements Converter<DownloadSessionFile,
     com.vmware.content.library.item.downloadsession.FileTypes.Info> {

   @Autowired
   private PrepareTransferStatusConverter prepareTransferStatusConverter;

   @Autowired
   private ChecksumInfoConverter checksumInfoConverter;

   @Autowired
   private TsTransferEndpointConverter tsTransferEndpointConverter;

   @Override
   public com.vmware.content.library.item.downloadsession.FileTypes.Info convert(DownloadSessionFile sessionFile) {

      final com.vmware.content.library.item.downloadsession.FileTypes.Info info =
            new com.vmware.content.library.item.downloadsession.FileTypes.Info();
      info.setName(sessionFile.getName());
      // Bytes transferred is taken from the session file's received byte count, not from its size.
      info.setBytesTransferred(sessionFile.getBytesReceived());
      final FileChecksum checksum = sessionFile.getActualFileChecksum();

      info.setChecksumInfo(checksumInfoConverter.convert(checksum));
      info.setSize(sessionFile.getActualSizeInBytes());
      info.setStatus(prepareTransferStatusConverter.convert(sessionFile.getTransferStatus()));

      // Relies on the status having been set above. PrepareTransferStatusConverter produces this
      // value only for TransferStatus.ERROR, and the message pairs the file name with the text
      // form of the transfer error.
      if (FileTypes.PrepareStatus.ERROR.equals(info.getStatus())) {
         assert sessionFile.getTransferError() != null;
         info.setErrorMessage(MessageKeys.download_session_file_error.getLocalizable(sessionFile.getName(),
               String.valueOf(sessionFile.getTransferError())));
      }

      // The endpoint is optional. When it is absent, the info carries no endpoint and the endpoint
      // converter is not called.
      if (sessionFile.getDownloadEndpoint() != null) {
         info.setDownloadEndpoint(tsTransferEndpointConverter.convert(sessionFile.getDownloadEndpoint()));
      }

      return info;
   }
}

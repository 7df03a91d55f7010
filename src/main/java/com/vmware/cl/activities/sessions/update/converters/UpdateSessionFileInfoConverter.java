/*
 * Builds the API view of one update-session file. It copies name, size, bytes received and
 * checksum, and records whether the file is pulled, pushed or has no source. It then derives a
 * status and error message. The file's own transfer status wins when it is ERROR; otherwise the
 * target transfer status is used, and a missing target status is read as waiting. The checksum,
 * endpoint and status converters supply the type mappings.
 */
package com.vmware.cl.activities.sessions.update.converters;

import com.vmware.cl.activities.sessions.converters.ChecksumInfoConverter;
import com.vmware.cl.activities.sessions.converters.TsTransferEndpointConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.transfer.TransferStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class UpdateSessionFileInfoConverter implements Converter<UpdateSessionFile, FileTypes.Info> {

    @Autowired
    private TransferStatusConverter transferStatusConverter;

    @Autowired
    private ChecksumInfoConverter checksumInfoConverter;

    @Autowired
    private TsTransferEndpointConverter tsTransferEndpointConverter;

    @Override
    public FileTypes.Info convert(final UpdateSessionFile sessionFile) {
        FileTypes.Info fileInfo = new FileTypes.Info();
        fileInfo.setBytesTransferred(sessionFile.getBytesReceived());
        fileInfo.setChecksumInfo(checksumInfoConverter.convert(sessionFile.getActualFileChecksum()));
        fileInfo.setName(sessionFile.getName());
        // A source endpoint takes precedence. A file with both a source and an upload endpoint is
        // reported as PULL, and its upload endpoint is left unset.
        if (sessionFile.getSourceEndpoint() != null) {
            fileInfo.setSourceEndpoint(tsTransferEndpointConverter.convert(sessionFile.getSourceEndpoint()));
            fileInfo.setSourceType(FileTypes.SourceType.PULL);
        } else if (sessionFile.getUploadEndpoint() != null) {
            fileInfo.setUploadEndpoint(tsTransferEndpointConverter.convert(sessionFile.getUploadEndpoint()));
            fileInfo.setSourceType(FileTypes.SourceType.PUSH);
        } else {
            fileInfo.setSourceType(FileTypes.SourceType.NONE);
        }

        fileInfo.setSize(sessionFile.getActualSizeInBytes());
        fileInfo.setKeepInStorage(sessionFile.keepInStorage());

        TransferStatus targetTransferStatus = sessionFile.getTargetTransferStatus();
        // The file's own error is checked before the target error. When both are ERROR, the
        // message carries only the transfer error and not the collected target errors.
        if (TransferStatus.ERROR == sessionFile.getTransferStatus()) {
            fileInfo.setStatus(com.vmware.content.library.item.TransferStatus.ERROR);
            fileInfo.setErrorMessage(MessageKeys.update_session_file_error.getLocalizable(
                    sessionFile.getName(), sessionFile.getTransferError().toString()));

        } else if (TransferStatus.ERROR == targetTransferStatus) {
            fileInfo.setStatus(com.vmware.content.library.item.TransferStatus.ERROR);
            fileInfo.setErrorMessage(MessageKeys.update_session_file_error.getLocalizable(
                    sessionFile.getName(), sessionFile.getAllTargetTransferErrors()));
        } else {
            // A null target status is reported as WAITING_FOR_TRANSFER instead of being passed to
            // TransferStatusConverter, which throws IllegalStateException for null.
            if (targetTransferStatus == null) {
                fileInfo.setStatus(
                        com.vmware.content.library.item.TransferStatus.WAITING_FOR_TRANSFER);
            } else {
                fileInfo.setStatus(transferStatusConverter.convert(targetTransferStatus));
            }
            // There haven't been errors.
            fileInfo.setErrorMessage(null);
        }

        return fileInfo;
    }

}

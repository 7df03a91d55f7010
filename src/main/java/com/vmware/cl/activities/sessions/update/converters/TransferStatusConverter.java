/*
 * Maps transfer-layer status values onto the content library API's transfer status: DONE becomes
 * READY and WAITING becomes WAITING_FOR_TRANSFER.
 */
package com.vmware.cl.activities.sessions.update.converters;

import com.vmware.transfer.TransferStatus;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TransferStatusConverter implements Converter<TransferStatus, com.vmware.content.library.item.TransferStatus> {

    @Override
    public com.vmware.content.library.item.TransferStatus convert(
            final TransferStatus transferState) {
        if (TransferStatus.ERROR == transferState) {
            return com.vmware.content.library.item.TransferStatus.ERROR;
        } else if (TransferStatus.WAITING == transferState) {
            return com.vmware.content.library.item.TransferStatus.WAITING_FOR_TRANSFER;
        } else if (TransferStatus.TRANSFERRING == transferState) {
            return com.vmware.content.library.item.TransferStatus.TRANSFERRING;
        } else if (TransferStatus.DONE == transferState) {
            return com.vmware.content.library.item.TransferStatus.READY;
        }

        // Reached for any status not matched above, including null, because the == comparisons
        // never match null. The caller gets an IllegalStateException instead of a null result.
        throw new IllegalStateException("Invalid internal state " + transferState);
    }

}

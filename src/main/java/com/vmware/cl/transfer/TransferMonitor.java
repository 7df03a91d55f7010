package com.vmware.cl.transfer;

import java.net.URI;

/**
 * Monitor for a transfer operation, based on the transfer session Id.
 */
public interface TransferMonitor {

    /**
     * Monitor a transfer session until it is either Transferred w/o errors, or transferred with errors.<br>
     * @param transferSessionId -- Id of the transfer session maintained by vCloud Transfer Service.
     * @return TransferFuture
     */
    TransferFuture monitor(final URI transferSessionId);

    /**
     * Monitor a transfer session until it is either transferred successfully, or encounters problems.
     * Otherwise it stops monitoring after a specified period of time --<code>'timeOutInMillis'</code>, because it exceeded the timeOut and the caller should consider the task failed.<br/>
     * If the timeout expires, TimeoutException will be thrown.
     * @param transferSessionId -- Id of the transfer session maintained by vCloud Transfer Service.
     * @param timeoutInMills -- Time out interval
     * @return TransferFuture
     */
    TransferFuture monitor(final URI transferSessionId, final long timeoutInMills);
}

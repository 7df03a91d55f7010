package com.vmware.cl.transfer;

import com.vmware.transfer.TransferItemState;

import java.util.List;
import java.util.concurrent.Future;

/** Future for the transfer operation
 */
public interface TransferFuture extends Future<List<TransferItemState>> {

  /**
   * Add listener for transfer monitor events
   * @param listener
   */
  void addEventListener(final TransferEventListener listener);

}

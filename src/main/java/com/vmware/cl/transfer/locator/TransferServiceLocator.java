/*
 * Supplies the transfer service's public API URI; implementations are chosen by deployment
 * profile.
 */
package com.vmware.cl.transfer.locator;

import java.net.URI;

public interface TransferServiceLocator {
   URI getTransferServicePublicApiUri();
}

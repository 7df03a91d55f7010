/*
 * Exposes ActivationManager's behavior as a ClsActivationServiceProvider and adds no members of
 * its own.
 */
package com.vmware.cl.activation;

import com.vmware.contentinternal.ClsActivationServiceProvider;
import com.vmware.vdcs.activation.ActivationManager;

public class ClsActivationServiceImpl extends ActivationManager implements ClsActivationServiceProvider {

}

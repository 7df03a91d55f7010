package com.vmware.cl.settings;

import com.vmware.contentinternal.ClsStressServiceProvider;
import com.vmware.vsphere.vcde.diagnostics.impl.StressServiceImpl;

/**
 * Stress service implementation provider.
 */
public class ClsStressServiceImpl extends StressServiceImpl
      implements ClsStressServiceProvider {
}

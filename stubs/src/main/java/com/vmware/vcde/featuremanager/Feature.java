// Stand-in for the absent com.vmware.vcde.featuremanager type Feature: only the members this project calls.
package com.vmware.vcde.featuremanager;

/**
 * Feature switches of the service.
 */
public enum Feature {
   OVA_SUPPORT, VMTX_SUPPORT, VMTX_SYNC
}

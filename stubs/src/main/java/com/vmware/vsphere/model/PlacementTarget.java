// Stand-in for the absent com.vmware.vsphere.model type PlacementTarget: only the members this project calls.
package com.vmware.vsphere.model;

/**
 * Where a virtual machine can be placed.
 */
public class PlacementTarget {
}

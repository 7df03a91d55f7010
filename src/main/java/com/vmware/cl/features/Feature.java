/*
 * Features that methods can require, looked up by name in a configured map.
 */
package com.vmware.cl.features;

public enum Feature {
   BASIC,
   PUBLISHING,
   SUBSCRIPTION
}

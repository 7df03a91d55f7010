// Stand-in for the absent com.vmware.vcloud.activity type CacheResult: only the members this project calls.
package com.vmware.vcloud.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity whose outcome may be cached (no effect here).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CacheResult {
}

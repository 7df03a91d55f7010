// Stand-in for the absent com.vmware.vcloud.activity type TransientActivity: only the members this project calls.
package com.vmware.vcloud.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that is not persisted (all activities are transient here).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransientActivity {
}

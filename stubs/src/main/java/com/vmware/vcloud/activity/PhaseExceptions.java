// Stand-in for the absent com.vmware.vcloud.activity type PhaseExceptions: only the members this project calls.
package com.vmware.vcloud.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a phase: throwables of these types go to SimpleActivity.phaseException instead of failing
 * the activity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PhaseExceptions {
   Class<? extends Throwable>[] value();
}

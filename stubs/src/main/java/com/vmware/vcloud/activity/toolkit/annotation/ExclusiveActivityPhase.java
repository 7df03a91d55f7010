// Stand-in for the absent com.vmware.vcloud.activity.toolkit.annotation type ExclusiveActivityPhase: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a phase: never runs at the same time as another exclusive phase of an activity with the
 * same entity id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExclusiveActivityPhase {
}

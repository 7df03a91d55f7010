// Stand-in for the absent com.vmware.vcloud.activity.toolkit.annotation type PropagateCancelation: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On an activity: a cancel request is forwarded to the running children it submitted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropagateCancelation {
}

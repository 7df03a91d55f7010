package com.vmware.cl.features;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotation is applied on methods whose functionalities REQUIRE dependent FEATURES to be
 * supported.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresFeature {

   /**
    * The default value is BASIC.
    *
    * @return returns an array of dependent features to be checked.
    */
   Feature[] value() default {Feature.BASIC};
}

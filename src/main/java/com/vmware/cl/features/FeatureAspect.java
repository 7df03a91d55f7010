package com.vmware.cl.features;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This aspect intercepts public method executions in com.vmware.cl.impl package.
 * The matching joinpoint methods hold the @RequiresFeature annotation is being checked based
 * on its enclosed value.
 */
@Aspect
public class FeatureAspect {

   @Autowired
   private FeatureManager featureManager;

   /**
    * This is the pointcut for core CL APIs' methods inside com.vmware.cl.impl package.
    */
   @Pointcut("execution(public * com.vmware.cl.impl.*.*(..))")
   public void featureRestrictedMethod() {
   }

   /**
    * This advice matches cut point methods that holds @RequiresFeature annotation
    * with all input features supported.
    * The check routine would throw an exception if any of those features are not supported.
    *
    * @param joinPoint, the intercepted method execution.
    * @param features,  with which we know the list of enclosed features to check.
    */
   @Before("featureRestrictedMethod() && @annotation(features)")
   public void checkFeature(JoinPoint joinPoint, RequiresFeature features) throws Exception {
      // Runs before the intercepted method, so an unsupported feature throws
      // NotAllowedInCurrentState and the body never executes. Only public methods of types
      // directly in com.vmware.cl.impl match, not subpackages.
      featureManager.check(features.value());
   }

}

// Stand-in for the absent com.vmware.vcloud.activity.toolkit.simple type Phases: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.Method;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.objenesis.ObjenesisStd;

/**
 * Builds the phase-naming instance of an activity class: calling a phase method on it only
 * records the method and its arguments in a {@link Phase}.
 */
public final class Phases {
   private static final ObjenesisStd OBJENESIS = new ObjenesisStd();

   private static final MethodInterceptor RECORDER = new MethodInterceptor() {
      @Override
      public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy)
            throws Throwable {
         if (Phase.class.equals(method.getReturnType())) {
            return new Phase(method, args);
         }
         return methodProxy.invokeSuper(proxy, args);
      }
   };

   private Phases() {
   }

   /**
    * Returns a subclass instance of the given activity class, made without running any
    * constructor; the subclass lives in the class's package and class loader so package-private
    * phases are recorded too.
    */
   public static <T> T of(Class<T> activityClass) {
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(activityClass);
      enhancer.setClassLoader(activityClass.getClassLoader());
      enhancer.setCallbackType(MethodInterceptor.class);
      Factory proxy = (Factory) OBJENESIS.newInstance(enhancer.createClass());
      proxy.setCallback(0, RECORDER);
      return activityClass.cast(proxy);
   }
}

// Stand-in for the absent com.vmware.vapi.provider.local type LocalProvider: only the members this project calls.
package com.vmware.vapi.provider.local;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import com.vmware.vapi.provider.ApiInterface;

/**
 * The API provider of this process: keeps the API interfaces added to it, and reaches the
 * provider beans of the Spring application context it runs in (or, when not a bean itself, of
 * the last context any local provider was given).
 */
public class LocalProvider implements ApplicationContextAware {
   private static volatile ApplicationContext processContext;
   private final List<ApiInterface> interfaces = new CopyOnWriteArrayList<>();
   private volatile ApplicationContext context;

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) {
      context = applicationContext;
      processContext = applicationContext;
   }

   /** The context whose beans serve calls, or null when none is running. */
   public ApplicationContext getApplicationContext() {
      return context != null ? context : processContext;
   }

   public void addInterface(ApiInterface apiInterface) {
      interfaces.add(apiInterface);
   }

   public List<ApiInterface> getInterfaces() {
      return Collections.unmodifiableList(interfaces);
   }
}

// Stand-in for the absent com.vmware.vsphere.vcde.scm type RemoteConfigurationReadyEvent: only the members this project calls.
package com.vmware.vsphere.vcde.scm;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Published once the service configuration can be read.
 */
public class RemoteConfigurationReadyEvent extends ApplicationEvent {
   private static final long serialVersionUID = 1L;

   public RemoteConfigurationReadyEvent(Object source) {
      super(source);
   }

   /**
    * Publishes the event once, when its context is first refreshed: the settings file is read
    * locally, so it is ready as soon as the context is.
    */
   public static class Publisher
         implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware {
      private final AtomicBoolean published = new AtomicBoolean();
      private ApplicationContext context;

      @Override
      public void setApplicationContext(ApplicationContext context) throws BeansException {
         this.context = context;
      }

      @Override
      public void onApplicationEvent(ContextRefreshedEvent event) {
         if (event.getApplicationContext() == context && published.compareAndSet(false, true)) {
            context.publishEvent(new RemoteConfigurationReadyEvent(context));
         }
      }
   }
}

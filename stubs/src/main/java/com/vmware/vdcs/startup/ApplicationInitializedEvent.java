// Stand-in for the absent com.vmware.vdcs.startup type ApplicationInitializedEvent: only the members this project calls.
package com.vmware.vdcs.startup;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Published once when the application context is ready; carries the context's startup date.
 */
public class ApplicationInitializedEvent extends ApplicationEvent {
   private static final long serialVersionUID = 1L;
   private final long startupDate;

   public ApplicationInitializedEvent(Object source, long startupDate) {
      super(source);
      this.startupDate = startupDate;
   }

   /** Start time of the application context (ms since the epoch). */
   public long getStartupDate() {
      return startupDate;
   }

   /**
    * Bean that publishes the event once, when its own application context is first refreshed.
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
            context.publishEvent(
                  new ApplicationInitializedEvent(context, context.getStartupDate()));
         }
      }
   }
}

// Stand-in for the absent com.vmware.vcde.concurrent type BackgroundExecutorServiceImpl: only the members this project calls.
package com.vmware.vcde.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * A scheduled pool of daemon threads that logs the failures of its tasks and stops when the
 * application context closes.
 */
public class BackgroundExecutorServiceImpl extends ScheduledThreadPoolExecutor
      implements BackgroundExecutorService, DisposableBean {
   private static final Logger logger =
         LoggerFactory.getLogger(BackgroundExecutorServiceImpl.class);

   public BackgroundExecutorServiceImpl() {
      super(Math.max(4, Runtime.getRuntime().availableProcessors()), new ThreadFactoryBuilder()
            .setNameFormat("background-%d").setDaemon(true).build());
   }

   @Override
   protected void afterExecute(Runnable task, Throwable thrown) {
      super.afterExecute(task, thrown);
      if (thrown == null && task instanceof Future && ((Future<?>) task).isDone()) {
         try {
            ((Future<?>) task).get();
         } catch (ExecutionException e) {
            thrown = e.getCause();
         } catch (CancellationException | InterruptedException e) {
            // Not a failure of the task.
         }
      }
      if (thrown != null) {
         logger.error("Background task failed", thrown);
      }
   }

   @Override
   public void destroy() {
      shutdownNow();
   }
}

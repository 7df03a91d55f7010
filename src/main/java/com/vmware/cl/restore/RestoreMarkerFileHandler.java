/*
 * Checks for and deletes a marker file at a configured path. Each file-system call runs as a task
 * on the supplied executor and returns a Guava ListenableFuture, so callers do not block.
 * ClsRestoreSchedulerActivity treats the file's presence as restore mode.
 */
package com.vmware.cl.restore;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreMarkerFileHandler {
   private static final Logger logger =
         LoggerFactory.getLogger(RestoreMarkerFileHandler.class);

   private ListeningExecutorService listeningRestoreExecutorService;
   private String restoreMarkerFileName;

   public RestoreMarkerFileHandler(final ExecutorService restoreExecutorService,
                                   String restoreMarkerFileName) {
      // listeningDecorator makes submit return ListenableFuture, while the tasks still run on the
      // threads of the given executor.
      this.listeningRestoreExecutorService =
            MoreExecutors.listeningDecorator(restoreExecutorService);
      this.restoreMarkerFileName = restoreMarkerFileName;
   }

   /**
    * The future resolves to whether a file or directory exists at the path when the task runs, not
    * when this method is called.
    */
   public ListenableFuture<Boolean> isRestoreMode () {
      logger.debug("Checking if the post-restore marker file exists at {}.",
                   restoreMarkerFileName);
      Callable<Boolean> checkForMarkerFile = new Callable<Boolean>() {
         @Override
         public Boolean call() throws Exception {
            File restoreMarker = new File(restoreMarkerFileName);
            return restoreMarker.exists();
         }
      };

      return listeningRestoreExecutorService.submit(checkForMarkerFile);
   }

   /**
    * File.delete reports failure by returning false, not by throwing, and that result is dropped
    * here. The future therefore completes normally, with a null value, whether or not the file was
    * removed or ever existed.
    */
   public ListenableFuture<?> deleteMarkerFile () {
      logger.debug("Deleting the post-restore marker file at {}.", restoreMarkerFileName);
      Runnable deleteMarkerFile = new Runnable() {
         @Override
         public void run() {
            File restoreMarker = new File(restoreMarkerFileName);
            restoreMarker.delete();
         }
      };

      return listeningRestoreExecutorService.submit(deleteMarkerFile);
   }
}

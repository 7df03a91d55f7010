/*
 * Entry point that requires the vcde.home system property, starts a content library server, and
 * registers a JVM shutdown hook that stops it.
 */
package com.vmware.cl.server;

/**
 * Content library service wrapper.
 */
public class ContentLibraryServerMain {

   private static final String VCDE_HOME = "vcde.home";

   /**
    * Program entry main.
    * @param args
    * @throws Exception
    */
   public static void main(String[] args) throws Exception {
      if (System.getProperty(VCDE_HOME) == null) {
         throw new AssertionError(String.format(
               "System property '%s' is required.", VCDE_HOME));
      }

      final ContentLibraryServer server = new ContentLibraryServer();
      server.start();
      // The hook is added only after start returns, so a failed start leaves main without one.
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            server.stop();
         }
      });
   }
}

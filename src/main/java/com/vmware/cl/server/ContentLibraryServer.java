/*
 * Builds a Spring XML application context at construction, then runs the TcServer bean it defines:
 * start fetches and starts that server, and stop shuts it down before closing the context. Stop
 * relies on start having already set tcServer.
 */
package com.vmware.cl.server;

import com.vmware.vim.vmomi.server.http.impl.TcServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Content library server wrapper.
 */
public class ContentLibraryServer {
   private final static Logger logger = LoggerFactory.getLogger(ContentLibraryServer.class);
   private GenericXmlApplicationContext context = new GenericXmlApplicationContext();
   private TcServer tcServer;

   public ContentLibraryServer() {

      // Activate cls-enterprise profile by default
      context.getEnvironment().setActiveProfiles("cls-enterprise");
      context.load("vlsi-server-config.xml");
      context.refresh();
   }

   /**
    * Start process.
    * @throws Exception
    */
   public void start() throws Exception {
      logger.info("Starting TcServer");
      tcServer = context.getBean(TcServer.class);
      tcServer.start();
      logger.info("Started TcServer");
   }

   /**
    * Stop process.
    */
   public void stop() {
      logger.info("Stopping TcServer");
      tcServer.shutdown();
      context.close();
      logger.info("Stopped TcServer");
   }
}

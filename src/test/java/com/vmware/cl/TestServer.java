package com.vmware.cl;

import com.vmware.cl.server.ContentLibraryServer;
import com.vmware.vapi.provider.local.LocalProvider;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.springframework.context.ApplicationContext;

/**
 * Starts the program as ContentLibraryServerMain does, on a free port, with a new vcde.home
 * holding the default settings, on the test database emptied first.
 */
public class TestServer {
   public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/cls_test";

   public final Path home;
   public final int port;
   private final ContentLibraryServer server;

   public TestServer() throws Exception {
      home = Files.createTempDirectory("cls-home");
      try (InputStream settings = TestServer.class.getResourceAsStream("/cls.properties")) {
         Files.copy(settings, home.resolve("cls.properties"), StandardCopyOption.REPLACE_EXISTING);
      }
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      try (Connection connection = DriverManager.getConnection(DB_URL, "postgres", "");
            Statement statement = connection.createStatement()) {
         statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
      }
      System.setProperty("vcde.home", home.toString());
      System.setProperty("db.url", DB_URL);
      System.setProperty("httpServerEndpoint.host", "127.0.0.1");
      System.setProperty("httpServerEndpoint.port", Integer.toString(port));
      server = new ContentLibraryServer();
      server.start();
   }

   public ApplicationContext context() {
      return new LocalProvider().getApplicationContext();
   }

   public String url(String path) {
      return "http://127.0.0.1:" + port + path;
   }

   public void stop() {
      server.stop();
   }
}

/*
 * Starts a whole server in this JVM for tests and talks to it over HTTP. The constructor prepares
 * a home folder, holding settings and mount scripts, and a database, picks a port, publishes them
 * as system properties, then starts the server. call sends JSON POSTs, ok and error add assertions
 * on top of call, and get fetches pages; each returns a Reply that reads status and body at once.
 * A server built on an earlier home skips the setup, so its database rows survive a restart.
 */
package com.vmware.cl;

import com.vmware.cl.server.ContentLibraryServer;
import com.vmware.vapi.provider.local.LocalProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.springframework.context.ApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Starts the program as ContentLibraryServerMain does, on a free port, with a new vcde.home
 * holding the default settings, on the test database emptied first.
 */
public class TestServer {
   /**
    * The database name defaults to cls_test and can be overridden with the system property
    * test.db; host and port are fixed.
    */
   public static final String DB_URL =
         "jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("test.db", "cls_test");

   public final Path home;
   public final int port;
   private final ContentLibraryServer server;

   public TestServer() throws Exception {
      this(null);
   }

   /** Starts the program again on an existing vcde.home, keeping the database (fresh for null). */
   public TestServer(Path existingHome) throws Exception {
      // A null argument means a new temporary folder; otherwise the given folder is reused as it
      // is.
      home = existingHome != null ? existingHome : Files.createTempDirectory("cls-home");
      if (existingHome == null) {
         // Only a fresh home gets the settings file and the schema reset, so a restart on an
         // existing home keeps both its settings and its data.
         try (InputStream settings = TestServer.class.getResourceAsStream("/cls.properties")) {
            Files.copy(settings, home.resolve("cls.properties"), StandardCopyOption.REPLACE_EXISTING);
         }
         // The share mount scripts, as start.sh puts them.
         Path scripts = Files.createDirectories(home.resolve("support/scripts/cls"));
         for (String script : new String[] {"nfs-mount.sh", "nfs-umount.sh",
               "windows-share-mount.sh", "windows-share-umount.sh"}) {
            try (InputStream in = TestServer.class.getResourceAsStream("/support/scripts/cls/" + script)) {
               Files.copy(in, scripts.resolve(script));
            }
            // Files.copy from a classpath stream sets no execute bit, so each script is made
            // executable after copying, or running it would fail.
            scripts.resolve(script).toFile().setExecutable(true);
         }
         try (Connection connection = DriverManager.getConnection(DB_URL, "postgres", "");
               Statement statement = connection.createStatement()) {
            // Dropping the schema with CASCADE removes every table and the objects that depend on
            // them; recreating it leaves an empty database for the server to build up.
            statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
         }
      }
      // Binding port 0 makes the operating system choose a free port; the socket is closed at once
      // so the server can bind that same port.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      // These are JVM-wide properties set before the server is built, so its startup reads them; a
      // second TestServer in the same JVM overwrites them.
      System.setProperty("vcde.home", home.toString());
      System.setProperty("vcde.cfg.dir", home.toString());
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

   /** POST /api/<service>/<operation> with the JSON body and headers (name, value, ...). */
   public Reply call(String service, String operation, String json, String... headers)
         throws IOException {
      HttpURLConnection connection =
            (HttpURLConnection) new URL(url("/api/" + service + "/" + operation)).openConnection();
      connection.setRequestMethod("POST");
      // Headers come in name and value pairs, so an odd count throws
      // ArrayIndexOutOfBoundsException on the last name.
      for (int i = 0; i < headers.length; i += 2) {
         connection.setRequestProperty(headers[i], headers[i + 1]);
      }
      connection.setDoOutput(true);
      // Writing the body sends the request; the reply is read only when Reply asks for the
      // response code.
      connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
      return new Reply(connection);
   }

   /** Calls the operation, expects a 200 reply and returns its value. */
   public JsonNode ok(String service, String operation, String json) throws IOException {
      Reply reply = call(service, operation, json);
      // The body is the assertion message, so a wrong status shows the server's error text.
      Assert.assertEquals(reply.body, 200, reply.status);
      return reply.json().get("value");
   }

   /** Calls the operation, expects the status and API error type; returns its first message. */
   public JsonNode error(int status, String type, String service, String operation, String json)
         throws IOException {
      Reply reply = call(service, operation, json);
      Assert.assertEquals(reply.body, status, reply.status);
      // The type is compared by its full name, so a caller passes only the short name, such as
      // "NotFound".
      Assert.assertEquals("com.vmware.vapi.std.errors." + type, reply.json().get("type").asText());
      return reply.json().get("messages").get(0);
   }

   /** GET of the path, without following redirects. */
   public Reply get(String path) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
      // Redirects are not followed, so a test sees a 3xx status and its Location and not the
      // target page.
      connection.setInstanceFollowRedirects(false);
      return new Reply(connection);
   }

   public void stop() {
      server.stop();
   }

   /**
    * Status and body of an HTTP reply.
    */
   public static class Reply {
      public final int status;
      public final String body;

      Reply(HttpURLConnection connection) throws IOException {
         status = connection.getResponseCode();
         // getInputStream throws on status 400 and above, so error replies are read from
         // getErrorStream instead.
         InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
         // getErrorStream can return null when there is no body; that gives an empty string and
         // not a null.
         body = in == null ? "" : new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
      }

      /** The JSON body. */
      public JsonNode json() throws IOException {
         // Parses the body again on each call; an empty body does not give a usable node.
         return new ObjectMapper().readTree(body);
      }
   }
}

/*
 * Starts a whole TestServer on an empty database and checks three things: it answers HTTP, it
 * created its schema, and its Spring context holds the library provider bean. It then stops the
 * server and checks that the port is closed. The stop call sits in finally, so a failed assertion
 * still shuts the server down.
 */
package com.vmware.cl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.cl.TestServer;
import com.vmware.content.LocalLibraryProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class ContentLibraryServerTest {

   @Test
   public void wholeProgramStartsOnEmptyDatabaseAndStops() throws Exception {
      TestServer server = new TestServer();
      try {
         HttpURLConnection connection =
               (HttpURLConnection) new URL(server.url("/")).openConnection();
         // Any positive HTTP status passes, because the test only needs the server to answer at /,
         // not a particular page.
         assertTrue(connection.getResponseCode() > 0);
         try (Connection db = DriverManager.getConnection(TestServer.DB_URL, "postgres", "");
               ResultSet tables = db.createStatement().executeQuery(
                     "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'")) {
            // A count query returns exactly one row, so a single next() moves onto it.
            tables.next();
            // 18 tables and 3 views
            assertEquals(21, tables.getInt(1));
         }
         // The first bean of type LocalLibraryProvider must be named localLibraryApiEndpoint. If
         // no such bean exists, the empty array fails here with an index error.
         assertEquals("localLibraryApiEndpoint",
               server.context().getBeanNamesForType(LocalLibraryProvider.class)[0]);
      } finally {
         server.stop();
      }

      // After stop, connecting to the same port must throw IOException. A successful connect means
      // the listener is still up, so fail is reached.
      try (Socket socket = new Socket("127.0.0.1", server.port)) {
         fail("The port is still open after stop()");
      } catch (IOException expected) {
      }
   }
}

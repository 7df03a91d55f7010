/*
 * Exercises start-up and API restore scrubbing, orphan file garbage collection, inventory and
 * resource model queries, diagnostics and sessions on a server whose home start prepares. start
 * writes a changed settings file and a restore marker, empties the database schema, starts the
 * server, then plants an orphan file and its database row for the garbage collector to find. Calls
 * go through call, which always sends the admin credential; sql reaches the database directly to
 * seed and check rows, and waitFor polls for work the server does in the background. Tests share
 * one library and its store folder, and each adds items of its own.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer;
import com.vmware.cl.TestServer.Reply;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Restore scrub (by API and at start with the marker file), orphan file garbage collection on its
 * schedule, inventory publishing and query, diagnostics and sessions.
 */
public class RestoreCleanupInventoryJobTest {
   /**
    * RESTORE is the internal service whose restore operation scrubs the stored file state against
    * the files on disk.
    */
   private static final String ITEM = "com.vmware.content.library.item";
   private static final String RESTORE = "com.vmware.contentinternal.restore";
   private static TestServer server;
   private static Path home;
   private static Path store;
   private static String lib;
   private static String gcItem;
   private static Path orphan;
   /**
    * Set by start, so the marker test only reads a result that was already recorded while the
    * server started.
    */
   private static boolean markerHandled;

   @BeforeClass
   public static void start() throws Exception {
      // The settings file asks for a garbage collection every minute, all day; the marker file
      // puts the start in restore mode.
      home = Files.createTempDirectory("cls-home");
      // Copies the settings from the classpath, rewriting the three garbage collection settings
      // with regular expressions; only values written as digits are replaced.
      try (InputStream in = TestServer.class.getResourceAsStream("/cls.properties")) {
         Files.write(home.resolve("cls.properties"), IOUtils.toString(in, StandardCharsets.UTF_8)
               .replaceAll("garbageCollect.startHour=\\d+", "garbageCollect.startHour=0")
               .replaceAll("garbageCollect.stopHour=\\d+", "garbageCollect.stopHour=23")
               .replaceAll("garbageCollect.scanInterval=\\d+", "garbageCollect.scanInterval=1")
               .getBytes(StandardCharsets.UTF_8));
      }
      // The marker must exist before the server starts, so that the start runs in restore mode.
      Files.createFile(home.resolve("restore-marker"));
      // Empties the database so the server starts without earlier rows; this statement is not a
      // query, so sql returns false.
      sql("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
      server = new TestServer(home);
      // Waits up to 30 seconds for the server to delete the marker after its start-up scrub.
      markerHandled = waitFor(30, () -> !Files.exists(home.resolve("restore-marker")));
      store = Files.createDirectories(home.resolve("store"));
      lib = library(store);
      gcItem = item(lib, "gc");
      // A 3-byte orphan file and a DELETING row for it with filesize 3; the garbage collection
      // test expects both to go.
      orphan = Files.write(store.resolve(lib).resolve(gcItem).resolve("orphan.bin"), new byte[3]);
      sql("INSERT INTO cl_orphan_file (id, libraryid, libraryitemid, uniquename, status, filesize)"
            + " VALUES (?, ?, ?, 'orphan.bin', 'DELETING', 3)", UUID.randomUUID().toString(), lib, gcItem);
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test
   public void startInRestoreModeScrubsAndDeletesMarker() throws Exception {
      assertTrue(markerHandled);
   }

   @Test
   public void restoreResetsFilesMissingFromStorage() throws Exception {
      // gone, partial and kept cover an item folder removed, one file removed and nothing removed;
      // a second library covers a library folder removed.
      String gone = item(lib, "gone");
      upload(gone, "a.iso", "a.ovf");
      String partial = item(lib, "partial");
      upload(partial, "b.iso", "c.iso");
      String kept = item(lib, "kept");
      upload(kept, "d.iso");
      Path store2 = Files.createDirectories(home.resolve("store2"));
      String lib2 = library(store2);
      String inLib2 = item(lib2, "x");
      upload(inLib2, "e.iso");

      FileUtils.deleteDirectory(store.resolve(lib).resolve(gone).toFile());
      Path partialDir = store.resolve(lib).resolve(partial);
      try (java.util.stream.Stream<Path> files = Files.list(partialDir)) {
         // The stored copy of b.iso is the file whose name starts with b_.
         Files.delete(files.filter(f -> f.getFileName().toString().startsWith("b_")).findFirst().get());
      }
      // A stray file in the folder with no record behind it must not change the result.
      Files.createFile(partialDir.resolve("stray.txt"));
      FileUtils.deleteDirectory(store2.resolve(lib2).toFile());

      // Restore through the API, sent without a session.
      assertEquals(200, call(RESTORE, "restore", "{}", null).status);
      // Item folder gone: all its files are reset.
      assertCached(gone, false, 0);
      // File gone from a present folder: only that file is reset; the stray file changes nothing.
      assertCached(partial, false, 3);
      JsonNode files = ok("com.vmware.content.library.item.file", "list", "{\"libraryItemId\":\"" + partial + "\"}");
      for (JsonNode file : files) {
         // Only c.iso stays cached.
         assertEquals(file.toString(), file.get("name").asText().equals("c.iso"), file.get("cached").asBoolean());
      }
      assertCached(kept, true, 3);
      // Library folder gone: every item of the library is reset.
      assertCached(inLib2, false, 0);
      // Recreates the second library's folder, so its storage is back in place for later restore
      // calls.
      Files.createDirectories(store2.resolve(lib2));
   }

   @Test
   public void failedLibraryScrubKeepsMarker() throws Exception {
      Path store3 = Files.createDirectories(home.resolve("store3"));
      String lib3 = library(store3);
      Path folder = store3.resolve(lib3);
      // Replacing the library folder with a plain file of the same name makes the scrub of this
      // library fail.
      Files.delete(folder);
      Files.createFile(folder);
      Path marker = Files.createFile(home.resolve("restore-marker"));
      try {
         // A failed scrub answers 500 and keeps the marker.
         assertEquals(500, call(RESTORE, "restore", "{}", null).status);
         assertTrue(Files.exists(marker));
      } finally {
         Files.delete(folder);
         Files.createDirectory(folder);
      }
      // With the folder back, restore succeeds and deletes the marker.
      assertEquals(200, call(RESTORE, "restore", "{}", null).status);
      assertFalse(Files.exists(marker));
   }

   @Test
   public void garbageCollectionDeletesOrphanFileAndRow() throws Exception {
      // Gives the per-minute collection up to 180 seconds to delete both the file and its row.
      assertTrue(waitFor(180, () -> !Files.exists(orphan)
            && !sql("SELECT 1 FROM cl_orphan_file WHERE libraryitemid = ?", gcItem)));
      // Only the orphan goes, not the item folder that holds it.
      assertTrue(Files.isDirectory(orphan.getParent()));
   }

   @Test
   public void inventoryQueryAnswersChangedLibrary() throws Exception {
      String q = "com.vmware.contentinternal.invQueryService";
      String spec = "{\"id\":\"" + lib + "\",\"bindingClass\":\"com.vmware.content.LibraryModel\"}";
      // The library's version before the change, as the inventory query reports it.
      long before = ok(q, "query", spec).get(0).get("version").asLong();
      ok("com.vmware.content.library", "update", "{\"libraryId\":\"" + lib
            + "\",\"updateSpec\":{\"description\":\"changed\"}}");
      JsonNode after = ok(q, "synchronizedQuery", spec).get(0);
      assertEquals("changed", after.get("description").asText());
      // One update raises the version by exactly one, and the XML form reports the same number as
      // its revision.
      assertEquals(before + 1, after.get("version").asLong());
      assertTrue(ok(q, "queryXml", spec).asText().contains("revision=\"" + (before + 1) + "\""));
      // The change was handed to the change manager, which keeps it as a dirty marker.
      assertTrue(sql("SELECT 1 FROM cl_dirty_marker WHERE resource_id = ? AND change_type = 'edit'"
            + " AND binding_class = 'com.vmware.content.LibraryModel' AND provider_id LIKE 'urn:cl:%'", lib));
      // An unknown id answers 404 and an unknown binding class answers 400.
      assertEquals(404, call(q, "query", spec.replace(lib, UUID.randomUUID().toString()), null).status);
      assertEquals(400, call(q, "query", spec.replace("LibraryModel", "NoModel"), null).status);
   }

   @Test
   public void resourceModelQueryReadsViews() throws Exception {
      String item = item(lib, "rm");
      // Asks for two properties of the one item whose id equals the new item's.
      JsonNode rs = ok("com.vmware.cis.data.provider.resourceModel", "query", "{\"querySpec\":{\"resourceModels\":"
            + "[\"com.vmware.content.library.ItemModel\"],\"properties\":[\"name\",\"isSubscribed\"],\"filter\":"
            + "{\"criteria\":[{\"property\":\"id\",\"operator\":\"EQUAL\",\"comparableValue\":\"" + item + "\"}]}}}");
      // isSubscribed is answered from the item's library, under the name the client asked for.
      assertEquals("[\"name\",\"isSubscribed\"]", rs.get("properties").toString());
      assertEquals(1, rs.get("items").size());
      JsonNode values = rs.get("items").get(0).get("propertyValues");
      // Property values come back in the order the properties were asked for: the name, then
      // false.
      assertEquals("rm", values.get(0).get("value").asText());
      assertEquals("false", values.get(1).get("value").asText());
   }

   @Test
   public void diagnosticsAndSessions() throws Exception {
      String d = "com.vmware.contentinternal.diagnostics.clsDiagnosticService";
      assertEquals("hi", ok(d, "testEcho", "{\"msg\":\"hi\"}").get("msg").asText());
      // Database and vCenter connectivity both report success, and the vCenter one gives a fixed
      // message.
      assertTrue(ok(d, "testDatabaseConnectivity", "{}").get("success").asBoolean());
      JsonNode vc = ok(d, "testVirtualCenterConnectivity", "{}");
      assertTrue(vc.get("success").asBoolean());
      assertEquals("connected to vc @ https://127.0.0.1:443/", vc.get("msg").asText());
      String s = "com.vmware.cis.sessionSync";
      // A session is created and then used through the api-session-id header.
      String id = ok(s, "create", "{}").asText();
      Reply got = call(s, "get", "{}", id);
      assertEquals(200, got.status);
      assertEquals("admin", got.json().get("value").get("user").asText());
      assertEquals(200, call(s, "delete", "{}", id).status);
      // After the session is deleted, using it answers 403.
      assertEquals(403, call(s, "get", "{}", id).status);
   }

   /**
    * The item's JSON is the failure message, so a mismatch shows the whole item.
    */
   private static void assertCached(String item, boolean cached, long size) throws Exception {
      JsonNode got = ok(ITEM, "get", "{\"libraryItemId\":\"" + item + "\"}");
      assertEquals(got.toString(), cached, got.get("cached").asBoolean());
      assertEquals(got.toString(), size, got.get("size").asLong());
   }

   /**
    * The library is named after the folder's last part, such as store2.
    */
   private static String library(Path dir) throws Exception {
      return ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"" + dir.getFileName()
            + "\",\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\"" + dir.toUri()
            + "\"}]}}").asText();
   }

   /**
    * Items here have type file.
    */
   private static String item(String library, String name) throws Exception {
      return ok(ITEM, "create", "{\"createSpec\":{\"name\":\"" + name + "\",\"type\":\"file\",\"libraryId\":\""
            + library + "\"}}").asText();
   }

   /** Uploads files of three bytes each through an update session and waits for the commit. */
   private static void upload(String item, String... names) throws Exception {
      String us = "com.vmware.content.library.item.updateSession";
      String session = ok(us, "create", "{\"createSpec\":{\"libraryItemId\":\"" + item + "\"}}").asText();
      for (String name : names) {
         String uri = ok("com.vmware.content.library.item.updatesession.file", "add", "{\"updateSessionId\":\""
               + session + "\",\"fileSpec\":{\"name\":\"" + name + "\",\"sourceType\":\"PUSH\"}}")
               .get("uploadEndpoint").get("uri").asText();
         HttpURLConnection put = (HttpURLConnection) new URL(uri).openConnection();
         put.setRequestMethod("PUT");
         put.setDoOutput(true);
         put.getOutputStream().write(new byte[3]);
         assertEquals(200, put.getResponseCode());
      }
      ok(us, "complete", "{\"updateSessionId\":\"" + session + "\"}");
      // Waits up to 30 seconds for the session to reach DONE before the caller relies on the
      // files.
      assertTrue(waitFor(30, () -> ok(us, "get", "{\"updateSessionId\":\"" + session + "\"}")
            .get("state").asText().equals("DONE")));
   }

   /**
    * Checks for 200, using the body as the failure message, and returns the value node unchanged.
    */
   private static JsonNode ok(String service, String op, String json) throws Exception {
      Reply reply = call(service, op, json, null);
      assertEquals(reply.body, 200, reply.status);
      return reply.json().get("value");
   }

   /** POST /api/service/op as user admin, in the given session when not null. */
   private static Reply call(String service, String op, String json, String session) throws Exception {
      // A fixed Basic credential that every call sends.
      String admin = "Basic YWRtaW46eA==";
      // The session header is added only when a session id is given.
      return session == null ? server.call(service, op, json, "Authorization", admin)
            : server.call(service, op, json, "Authorization", admin, "api-session-id", session);
   }

   /** Runs the statement with the parameters; for a query, whether it found a row. */
   private static boolean sql(String sql, Object... params) throws Exception {
      // Opens a new connection as postgres for every call and closes it, with the statement, when
      // the call ends.
      try (Connection connection = DriverManager.getConnection(TestServer.DB_URL, "postgres", "");
            PreparedStatement statement = connection.prepareStatement(sql)) {
         // JDBC parameters are numbered from 1, so params[0] binds to the first "?".
         for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
         }
         // execute returns false for an update or a DDL statement, so such statements always give
         // false.
         if (!statement.execute()) {
            return false;
         }
         try (ResultSet rows = statement.getResultSet()) {
            // True if the query found at least one row.
            return rows.next();
         }
      }
   }

   /**
    * Checks first and then every 500 ms, returning false only when a check fails after the
    * deadline; 30 seconds allows about 60 checks. An exception thrown by the check stops the wait
    * and is passed on.
    */
   private static boolean waitFor(int seconds, Check check) throws Exception {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!check.done()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(500);
      }
      return true;
   }

   /**
    * Unlike Supplier, it lets checks throw checked exceptions such as the ones from ok and sql.
    */
   private interface Check {
      boolean done() throws Exception;
   }
}

/*
 * Exercises library and item metadata, item tags and the sync configuration through service and
 * operation calls on one TestServer started for the whole class. start creates a local library and
 * an iso item, and every test reuses their ids from static fields. Calls go through ok, which
 * demands HTTP 200 and returns the unquoted value, or through error, which demands a given status
 * and error type. The restart test replaces the shared server with one over the same home, so
 * tests that run after it use the restarted instance.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer;
import com.vmware.cl.TestServer.Reply;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Library and item metadata, item tags and the configuration over HTTP. */
public class MetadataTaggingConfigurationJobTest {
   private static final String LIB_MD = "com.vmware.contentinternal.library.metadata";
   private static final String ITEM_MD = "com.vmware.contentinternal.library.item.metadata";
   private static final String TAGS = "com.vmware.content.library.item.tagging";
   private static final String CONFIG = "com.vmware.content.configuration";
   private static final String CLS_CONFIG = "com.vmware.contentinternal.clsConfigurationService";
   /**
    * Not final because configurationAndTagsSurviveRestart swaps in a restarted server, and stop
    * shuts down whichever instance is current.
    */
   private static TestServer server;
   private static String lib;
   private static String item;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
      Path store = Files.createDirectories(server.home.resolve("store"));
      lib = ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"lib1\","
            + "\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\""
            + store.toUri() + "\"}]}}");
      item = ok("com.vmware.content.library.item", "create",
            "{\"createSpec\":{\"name\":\"i1\",\"type\":\"iso\",\"libraryId\":\"" + lib + "\"}}");
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   private static String ok(String service, String op, String json) throws Exception {
      Reply reply = server.call(service, op, json);
      assertEquals(reply.body, 200, reply.status);
      // Strips one leading and one trailing quote, so a string value such as an id comes back
      // bare, while arrays and objects keep their JSON text for comparison.
      return reply.json().get("value").toString().replaceAll("^\"|\"$", "");
   }

   private static void error(int status, String type, String service, String op, String json)
         throws Exception {
      Reply reply = server.call(service, op, json);
      assertEquals(reply.body, status, reply.status);
      // Only the simple name is passed in, so "NotFound" is checked as
      // com.vmware.vapi.std.errors.NotFound.
      assertEquals("com.vmware.vapi.std.errors." + type, reply.json().get("type").asText());
   }

   @Test
   public void metadataOnLibraryAndItem() throws Exception {
      // a value longer than 255 characters is within the 2048 the validator allows
      String longValue = new String(new char[300]).replace('\0', 'x');
      // Each row holds the service, the name of its id field and the id, so one loop body covers
      // both library and item metadata.
      String[][] targets = {{LIB_MD, "libraryId", lib}, {ITEM_MD, "libraryItemId", item}};
      for (String[] t : targets) {
         String id = "\"" + t[1] + "\":\"" + t[2] + "\"";
         ok(t[0], "create", "{" + id + ",\"metadata\":[{\"key\":\"a\",\"value\":\"" + longValue
               + "\"},{\"key\":\"b\",\"value\":\"2\"}]}");
         assertEquals("[{\"key\":\"a\",\"value\":\"" + longValue + "\"},{\"key\":\"b\",\"value\":\"2\"}]",
               ok(t[0], "list", "{" + id + "}"));
         assertEquals("{\"key\":\"b\",\"value\":\"2\"}", ok(t[0], "get", "{" + id + ",\"key\":\"b\"}"));
         if (t[0].equals(ITEM_MD)) {
            // Only item metadata has listItems, which finds items by key and value.
            assertEquals("[\"" + item + "\"]", ok(ITEM_MD, "listItems", "{\"key\":\"b\",\"value\":\"2\"}"));
         }
         ok(t[0], "delete", "{" + id + ",\"keys\":[\"b\"]}");
         assertEquals("[{\"key\":\"a\",\"value\":\"" + longValue + "\"}]", ok(t[0], "list", "{" + id + "}"));
         // Once b is deleted, a get of that key answers 404 NotFound rather than an empty value.
         error(404, "NotFound", t[0], "get", "{" + id + ",\"key\":\"b\"}");
      }
      // Both b entries were deleted in the loop, so the search for b=2 comes back empty.
      assertEquals("[]", ok(ITEM_MD, "listItems", "{\"key\":\"b\",\"value\":\"2\"}"));
      // A random UUID names no item, so creating metadata on it fails with 404.
      error(404, "NotFound", ITEM_MD, "create", "{\"libraryItemId\":\"" + UUID.randomUUID()
            + "\",\"metadata\":[{\"key\":\"a\",\"value\":\"1\"}]}");
   }

   @Test
   public void tagsOnItem() throws Exception {
      String id = "\"libraryItemId\":\"" + item + "\"";
      ok(TAGS, "create", "{" + id + ",\"key\":\"t1\",\"value\":\"v1\"}");
      ok(TAGS, "create", "{" + id + ",\"key\":\"t2\",\"value\":\"v2\"}");
      assertEquals("[{\"key\":\"t1\",\"value\":\"v1\"},{\"key\":\"t2\",\"value\":\"v2\"}]",
            ok(TAGS, "list", "{" + id + "}"));
      // The value comes back bare because ok strips the quotes.
      assertEquals("v2", ok(TAGS, "get", "{" + id + ",\"key\":\"t2\"}"));
      ok(TAGS, "delete", "{" + id + ",\"key\":\"t1\"}");
      assertEquals("[{\"key\":\"t2\",\"value\":\"v2\"}]", ok(TAGS, "list", "{" + id + "}"));
      // another item keeps a value it shares with this item when this item's value changes
      String other = "\"libraryItemId\":\"" + ok("com.vmware.content.library.item", "create",
            "{\"createSpec\":{\"name\":\"i2\",\"type\":\"iso\",\"libraryId\":\"" + lib + "\"}}") + "\"";
      ok(TAGS, "create", "{" + other + ",\"key\":\"t2\",\"value\":\"v2\"}");
      ok(TAGS, "create", "{" + id + ",\"key\":\"t2\",\"value\":\"w2\"}");
      assertEquals("[{\"key\":\"t2\",\"value\":\"v2\"}]", ok(TAGS, "list", "{" + other + "}"));
   }

   @Test
   public void configurationAndTagsSurviveRestart() throws Exception {
      // The defaults are checked before any change, with start hour 20 and stop hour 7.
      assertEquals("{\"automaticSyncEnabled\":true,\"automaticSyncStartHour\":20,"
            + "\"automaticSyncStopHour\":7,\"maximumConcurrentItemSyncs\":5}", ok(CONFIG, "get", "{}"));
      ok(CONFIG, "update", "{\"model\":{\"automaticSyncStartHour\":3}}");
      String published = ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"pub\","
            + "\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\""
            + Files.createDirectories(server.home.resolve("pub")).toUri() + "\"}],"
            + "\"publishInfo\":{\"published\":true,\"authenticationMethod\":\"NONE\"}}}");
      String[] items = new String[2];
      for (int i = 0; i < 2; i++) {
         items[i] = ok("com.vmware.content.library.item", "create", "{\"createSpec\":{\"name\":\"p" + i
               + "\",\"type\":\"iso\",\"libraryId\":\"" + published + "\"}}");
         ok(TAGS, "create", "{\"libraryItemId\":\"" + items[i] + "\",\"key\":\"k\",\"value\":\"v" + i + "\"}");
      }
      // The start hour set through the configuration service reads back as 3 under
      // library.syncStartHour, so both services see one setting.
      assertEquals("3", ok(CLS_CONFIG, "get", "{\"configName\":\"library.syncStartHour\"}"));

      // an obsolete setting is removed at start before the settings are read, so it stays gone
      Path settings = server.home.resolve("cls.properties");
      // The obsolete key is appended while the server runs, so only the next start can remove it.
      Files.write(settings, "library.sync.forceHttp=true\n".getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
      server.stop();
      // The new server reuses the old home, so settings, libraries and tags written before the
      // stop must be read back from it.
      server = new TestServer(server.home);
      ok(CLS_CONFIG, "set", "{\"configName\":\"library.syncStopHour\",\"configValue\":\"9\"}");
      // Start hour 3 survived the restart, and stop hour 9 came from the set call through the
      // internal service.
      assertEquals("{\"automaticSyncEnabled\":true,\"automaticSyncStartHour\":3,"
            + "\"automaticSyncStopHour\":9,\"maximumConcurrentItemSyncs\":5}", ok(CONFIG, "get", "{}"));
      assertFalse(new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).contains("forceHttp"));
      for (int i = 0; i < 2; i++) {
         assertEquals("[{\"key\":\"k\",\"value\":\"v" + i + "\"}]",
               ok(TAGS, "list", "{\"libraryItemId\":\"" + items[i] + "\"}"));
      }
      // The published item's item.json under the vcsp path lists its tag k=v1 as the first
      // metadata entry.
      JsonNode metadata = server.get("/vcsp/lib/" + published + "/" + items[1] + "/item.json").json().get("metadata");
      assertEquals("k=v1", metadata.get(0).get("key").asText() + "=" + metadata.get(0).get("value").asText());
   }

   @Test
   public void rejectedConfigurationValues() throws Exception {
      // The stop hour is read first because it is 7 or 9, depending on whether the restart test
      // already ran.
      String stopHour = ok(CLS_CONFIG, "get", "{\"configName\":\"library.syncStopHour\"}");
      error(400, "InvalidArgument", CONFIG, "update", "{\"model\":{\"automaticSyncStopHour\":25}}");
      error(400, "InvalidArgument", CLS_CONFIG, "set",
            "{\"configName\":\"library.syncStopHour\",\"configValue\":\"25\"}");
      error(400, "InvalidArgument", CLS_CONFIG, "set",
            "{\"configName\":\"library.syncEnabled\",\"configValue\":\"maybe\"}");
      // None of the rejected updates changed the stored stop hour.
      assertEquals(stopHour, ok(CLS_CONFIG, "get", "{\"configName\":\"library.syncStopHour\"}"));
   }
}

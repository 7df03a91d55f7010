/*
 * Exercises publishing a local library over VCSP and consuming it from subscribed libraries, all
 * against one TestServer started for the class. publish creates a published library, and item
 * fills it through an update session with random bytes, recorded in the shared bytes map under
 * "item/file". subscribe creates a subscribed library pointed at the server's own
 * /vcsp/lib/<id>/lib.json and waits for its first sync. items and download then read the
 * subscriber's view, so its files can be compared byte for byte with the map. Other tests stand up
 * their own HTTP publisher to hold a sync in the middle of a file, and check basic authentication
 * and probe results.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.vmware.cl.TestServer;
import com.vmware.cl.TestServer.Reply;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A library published over VCSP, and subscribed libraries that sync from it. */
public class VcspPublishSubscribeJobTest {
   private static final String SUB = "com.vmware.content.subscribedLibrary";
   private static final String ITEM = "com.vmware.content.library.item";
   private static TestServer server;
   /**
    * Content of every uploaded file, keyed by item name and file name, such as "one/a.txt". It is
    * shared across tests, so item names must differ between tests or an earlier entry is replaced.
    */
   private static final Map<String, byte[]> bytes = new HashMap<>();

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /**
    * Each library gets its own folder under the server home, named after the library;
    * createDirectories returns the existing folder if the name repeats. The result is a
    * storageBackings JSON member, ready to splice into a create spec.
    */
   private static String backing(String name) throws Exception {
      return "\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\""
            + Files.createDirectories(server.home.resolve(name)).toUri() + "\"}]";
   }

   /**
    * auth is a JSON fragment with authenticationMethod and any credentials, placed inside
    * publishInfo. The answer is the new library id.
    */
   private static String publish(String name, String auth) throws Exception {
      return server.ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"" + name
            + "\",\"type\":\"LOCAL\"," + backing(name) + ",\"publishInfo\":{\"published\":true,"
            + auth + "}}}").asText();
   }

   /**
    * The subscription URL is the local server's own VCSP descriptor for lib. Automatic sync is
    * switched off so that the tests choose when syncs run.
    */
   private static String subscriptionInfo(String lib, boolean onDemand, String auth) {
      return "\"subscriptionInfo\":{\"subscriptionUrl\":\"" + server.url("/vcsp/lib/" + lib + "/lib.json")
            + "\"," + auth + ",\"onDemand\":" + onDemand + ",\"automaticSyncEnabled\":false}";
   }

   /** Creates a subscribed library and waits for its first sync. */
   private static String subscribe(String name, String lib, boolean onDemand) throws Exception {
      // Polls get up to 300 times, 100 ms apart, for about 30 s, until lastSyncTime is set. The id
      // is returned even if no sync finished in that time.
      String id = server.ok(SUB, "create", "{\"createSpec\":{\"name\":\"" + name + "\",\"type\":\"SUBSCRIBED\","
            + backing(name) + "," + subscriptionInfo(lib, onDemand, "\"authenticationMethod\":\"NONE\"")
            + "}}").asText();
      for (int i = 0; i < 300 && server.ok(SUB, "get", "{\"libraryId\":\"" + id + "\"}").get("lastSyncTime").isNull(); i++) {
         Thread.sleep(100);
      }
      return id;
   }

   /** Creates an item holding the named files (random bytes of the given sizes) through an update session. */
   private static String item(String lib, String name, Object... files) throws Exception {
      String item = server.ok(ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib + "\",\"name\":\"" + name
            + "\"}}").asText();
      String session = server.ok(ITEM + ".updateSession", "create", "{\"createSpec\":{\"libraryItemId\":\"" + item
            + "\"}}").asText();
      for (int i = 0; i < files.length; i += 2) {
         byte[] content = new byte[(Integer) files[i + 1]];
         new Random().nextBytes(content);
         // Recorded before the upload, so every later comparison reads the exact bytes that were
         // sent.
         bytes.put(name + "/" + files[i], content);
         String uri = server.ok(ITEM + ".updatesession.file", "add", "{\"updateSessionId\":\"" + session
               + "\",\"fileSpec\":{\"name\":\"" + files[i] + "\",\"sourceType\":\"PUSH\"}}")
               .get("uploadEndpoint").get("uri").asText();
         HttpURLConnection put = (HttpURLConnection) new URL(uri).openConnection();
         put.setRequestMethod("PUT");
         put.setDoOutput(true);
         // Closing the stream ends the request body before getResponseCode sends it.
         try (OutputStream out = put.getOutputStream()) {
            out.write(content);
         }
         assertEquals(200, put.getResponseCode());
      }
      // Waits up to about 10 s until every file in the session reports READY, so complete does not
      // run while an upload is still being taken in.
      for (int i = 0; i < 100 && server.ok(ITEM + ".updatesession.file", "list", "{\"updateSessionId\":\"" + session
            + "\"}").findValuesAsText("status").stream().anyMatch(status -> !status.equals("READY")); i++) {
         Thread.sleep(100);
      }
      server.ok(ITEM + ".updateSession", "complete", "{\"updateSessionId\":\"" + session + "\"}");
      // Completion lands after the call returns, so the item is handed back only once its file
      // list is non-empty, or after about 30 s.
      for (int i = 0; i < 300 && server.ok(ITEM + ".file", "list", "{\"libraryItemId\":\"" + item + "\"}").size() == 0; i++) {
         Thread.sleep(100);
      }
      return item;
   }

   /** The items of a library by name, each with its file list. */
   private static Map<String, JsonNode> items(String lib) throws Exception {
      Map<String, JsonNode> items = new HashMap<>();
      for (JsonNode id : server.ok(ITEM, "list", "{\"libraryId\":\"" + lib + "\"}")) {
         JsonNode item = server.ok(ITEM, "get", "{\"libraryItemId\":\"" + id.asText() + "\"}");
         ((ObjectNode) item).set("files",
               server.ok(ITEM + ".file", "list", "{\"libraryItemId\":\"" + id.asText() + "\"}"));
         items.put(item.get("name").asText(), item);
      }
      return items;
   }

   /** The bytes of an item's file through a download session. */
   private static byte[] download(String item, String file) throws Exception {
      String session = server.ok(ITEM + ".downloadSession", "create", "{\"createSpec\":{\"libraryItemId\":\""
            + item + "\"}}").asText();
      String spec = "{\"downloadSessionId\":\"" + session + "\",\"fileName\":\"" + file + "\"";
      server.ok(ITEM + ".downloadsession.file", "prepare", spec + "}");
      JsonNode info = null;
      for (int i = 0; i < 100 && !"PREPARED".equals((info = server.ok(ITEM + ".downloadsession.file", "get",
            spec + "}")).get("status").asText()); i++) {
         Thread.sleep(100);
      }
      return IOUtils.toByteArray(new URL(info.get("downloadEndpoint").get("uri").asText()));
   }

   /**
    * Sends a plain GET to a server path and returns the status code. Credentials, when given, are
    * "user:password", sent Base64-encoded as a Basic Authorization header; null sends no header.
    */
   private static int vcspStatus(String path, String credentials) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(server.url(path)).openConnection();
      if (credentials != null) {
         connection.setRequestProperty("Authorization", "Basic "
               + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      return connection.getResponseCode();
   }

   /**
    * Probes a subscription URL with the given auth fragment and returns the probe answer, whose
    * status the tests check.
    */
   private static JsonNode probe(String url, String auth) throws Exception {
      return server.ok(SUB, "probe", "{\"subscriptionInfo\":{\"subscriptionUrl\":\"" + url + "\"," + auth + "}}");
   }

   @Test
   public void publishAndSubscribe() throws Exception {
      String lib = publish("pub", "\"authenticationMethod\":\"NONE\"");
      // Item one holds two files of 11 and 3000 bytes, and item two a single 5000-byte file.
      item(lib, "one", "a.txt", 11, "b.bin", 3000);
      String two = item(lib, "two", "c.bin", 5000);
      assertEquals(server.url("/vcsp/lib/" + lib + "/lib.json"), server.ok("com.vmware.content.localLibrary", "get",
            "{\"libraryId\":\"" + lib + "\"}").get("publishInfo").get("publishUrl").asText());
      // The library descriptor carries the library id and name, and points to items.json relative
      // to itself.
      JsonNode published = server.get("/vcsp/lib/" + lib + "/lib.json").json();
      assertEquals(lib, published.get("id").asText());
      assertEquals("pub", published.get("name").asText());
      assertEquals("items.json", published.get("itemsHref").asText());
      JsonNode pubItems = server.get("/vcsp/lib/" + lib + "/items.json").json().get("items");
      assertEquals(2, pubItems.size());
      for (JsonNode item : pubItems) {
         for (JsonNode file : item.get("files")) {
            byte[] content = bytes.get(item.get("name").asText() + "/" + file.get("name").asText());
            assertEquals(content.length, file.get("size").asLong());
            // Only item two's file hrefs are followed, which keeps the redirect check to one file.
            if (item.get("id").asText().equals(two)) {
               // A file href answers a redirect to the transfer URI that serves the bytes.
               HttpURLConnection link = (HttpURLConnection) new URL(server.url("/vcsp/lib/" + lib + "/"
                     + file.get("hrefs").get(0).asText())).openConnection();
               // Redirects are not followed, so the 302 and its Location header can be checked
               // before the bytes are fetched.
               link.setInstanceFollowRedirects(false);
               assertEquals(302, link.getResponseCode());
               assertArrayEquals(content, IOUtils.toByteArray(new URL(link.getHeaderField("Location"))));
            }
         }
      }
      // Each published item also has its own item.json under the library path.
      assertEquals(200, server.get("/vcsp/lib/" + lib + "/" + two + "/item.json").status);
      assertEquals("SUCCESS", probe(server.url("/vcsp/lib/" + lib + "/lib.json"),
            "\"authenticationMethod\":\"NONE\"").get("status").asText());

      // The library is not on demand, so the first sync copies every file: each item is cached and
      // its downloads match the published bytes.
      String sub = subscribe("sub", lib, false);
      Map<String, JsonNode> items = items(sub);
      assertEquals(items.keySet().toString(), 2, items.size());
      for (JsonNode item : items.values()) {
         assertTrue(item.get("cached").asBoolean());
         // Item one has two files and item two has one.
         assertEquals(item.get("name").asText().equals("one") ? 2 : 1, item.get("files").size());
         for (JsonNode file : item.get("files")) {
            byte[] content = bytes.get(item.get("name").asText() + "/" + file.get("name").asText());
            assertEquals(content.length, file.get("size").asLong());
            assertArrayEquals(content, download(item.get("id").asText(), file.get("name").asText()));
         }
      }

      String three = item(lib, "three", "d.bin", 700);
      // A manual sync picks up the new item. After the item is deleted on the publisher, the next
      // sync drops it from the subscriber.
      server.ok(SUB, "sync", "{\"libraryId\":\"" + sub + "\"}");
      assertEquals(3, items(sub).size());
      server.ok(ITEM, "delete", "{\"libraryItemId\":\"" + three + "\"}");
      server.ok(SUB, "sync", "{\"libraryId\":\"" + sub + "\"}");
      assertEquals(items(sub).keySet().toString(), 2, items(sub).size());

      server.ok(SUB, "update", "{\"libraryId\":\"" + sub + "\",\"updateSpec\":{\"name\":\"renamed\"}}");
      assertEquals("renamed", server.ok(SUB, "get", "{\"libraryId\":\"" + sub + "\"}").get("name").asText());
      server.ok(SUB, "delete", "{\"libraryId\":\"" + sub + "\"}");
      assertFalse(server.ok(SUB, "list", "{}").toString().contains(sub));
      // After delete, the library is gone from list, and get on it answers 404 through call, which
      // hands back the status.
      assertEquals(404, server.call(SUB, "get", "{\"libraryId\":\"" + sub + "\"}").status);
   }

   @Test
   public void onDemandSyncAndEvict() throws Exception {
      String lib = publish("pubOnDemand", "\"authenticationMethod\":\"NONE\"");
      item(lib, "x", "x.bin", 1234);
      // With on demand set, the first sync brings over item x and its file listing but not the
      // content, so neither the item nor its file is cached.
      String sub = subscribe("subOnDemand", lib, true);
      JsonNode item = items(sub).get("x");
      String id = item.get("id").asText();
      assertFalse(item.get("cached").asBoolean());
      assertFalse(item.get("files").get(0).get("cached").asBoolean());

      // Syncing the one item with forceSyncContent fetches its content. After that it is cached
      // with all 1234 bytes, and the download matches.
      server.ok("com.vmware.content.library.subscribedItem", "sync", "{\"libraryItemId\":\"" + id
            + "\",\"forceSyncContent\":true}");
      item = items(sub).get("x");
      assertTrue(item.get("cached").asBoolean());
      assertEquals(1234, item.get("files").get(0).get("size").asLong());
      assertArrayEquals(bytes.get("x/x.bin"), download(id, "x.bin"));

      // Evicting drops the cached content again while the item stays listed.
      server.ok("com.vmware.content.library.subscribedItem", "evict", "{\"libraryItemId\":\"" + id + "\"}");
      assertFalse(items(sub).get("x").get("cached").asBoolean());
      // Switching off on-demand syncs the content of every item.
      server.ok(SUB, "update", "{\"libraryId\":\"" + sub + "\",\"updateSpec\":{\"subscriptionInfo\":{\"onDemand\":false}}}");
      assertTrue(items(sub).get("x").get("cached").asBoolean());
   }

   /**
    * A sync started with an activation id and cancelled by it while a file is held by the
    * publisher ends cancelled, and the item it had begun is removed.
    */
   @Test
   public void syncCanceledByActivationId() throws Exception {
      // requested opens when the publisher is first asked for file bytes. release holds that
      // answer back until the test has sent the cancel.
      CountDownLatch requested = new CountDownLatch(1);
      CountDownLatch release = new CountDownLatch(1);
      String created = "\"created\":\"2026-01-01T00:00:00.000Z\"";
      // A one-element array, so the handler lambda reads whatever list is set later. It starts
      // empty, so the sync run at create finds no items.
      String[] items = {"[]"};
      HttpServer publisher = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      publisher.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         // The answer depends on the path. lib.json gives a descriptor with a new random id each
         // time, items.json gives the current item list, and any other path gives the five bytes
         // of "bytes" as file content, matching the size 5 in the listing.
         String body = path.endsWith("lib.json") ? "{\"vcspVersion\":\"2\",\"version\":\"2\",\"id\":\""
               + UUID.randomUUID() + "\",\"name\":\"far\"," + created + ",\"itemsHref\":\"items.json\","
               + "\"selfHref\":\"lib.json\",\"metadata\":[],\"contentVersion\":\"1\"}"
               : path.endsWith("items.json") ? "{\"items\":" + items[0] + "}" : "bytes";
         if (body.equals("bytes")) {
            requested.countDown();
            try {
               // The handler thread blocks here for up to 30 s, which keeps the sync inside its
               // file transfer.
               release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         }
         // body.length() equals the byte count only because every body here is ASCII.
         exchange.sendResponseHeaders(200, body.length());
         exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
         exchange.close();
      });
      publisher.start();
      // The sync runs on this thread because it blocks until the publisher lets the file go.
      ExecutorService caller = Executors.newSingleThreadExecutor();
      try {
         String sub = server.ok(SUB, "create", "{\"createSpec\":{\"name\":\"far\",\"type\":\"SUBSCRIBED\","
               + backing("far") + ",\"subscriptionInfo\":{\"subscriptionUrl\":\"http://127.0.0.1:"
               + publisher.getAddress().getPort() + "/lib.json\",\"authenticationMethod\":\"NONE\","
               + "\"onDemand\":false,\"automaticSyncEnabled\":false}}}").asText();
         // Waits for the empty first sync to end before the item list changes.
         for (int i = 0; i < 300 && server.ok(SUB, "get", "{\"libraryId\":\"" + sub + "\"}").get("lastSyncTime").isNull(); i++) {
            Thread.sleep(100);
         }
         // Only now does the publisher list an item, with one 5-byte file, so the next sync must
         // fetch it.
         items[0] = "[{\"files\":[{\"name\":\"f.iso\",\"size\":5,\"hrefs\":[\"i/f.iso\"],\"etag\":\"1\"}],"
               + "\"metadata\":[],\"version\":\"1\",\"contentVersion\":\"1\"," + created + ",\"selfHref\":"
               + "\"i/item.json\",\"type\":\"vcsp.iso\",\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"i\"}]";
         // Tags the sync call with the activation id sync-of-far, the id that the cancel below
         // names.
         Future<Reply> sync = caller.submit(() -> server.call(SUB, "sync", "{\"libraryId\":\"" + sub + "\"}",
               "api-activation-id", "sync-of-far"));
         // Makes sure the sync is parked inside the file download before it is cancelled.
         assertTrue(requested.await(30, TimeUnit.SECONDS));
         String cancel = "com.vmware.contentinternal.clsActivationService";
         server.ok(cancel, "cancel", "{\"activationId\":\"sync-of-far\"}");
         // The file answer is released only after the cancel, so the sync sees the cancel while it
         // is still running.
         release.countDown();
         Reply reply = sync.get(60, TimeUnit.SECONDS);
         // The cancelled sync answers 500 with cancelled_operation, and the item it had started is
         // gone from the subscriber.
         assertEquals(reply.body, 500, reply.status);
         assertEquals("cancelled_operation", reply.json().get("messages").get(0).get("id").asText());
         assertEquals(0, server.ok(ITEM, "list", "{\"libraryId\":\"" + sub + "\"}").size());
         // Cancelling an id with no running operation succeeds with an empty answer.
         assertTrue(server.ok(cancel, "cancel", "{\"activationId\":\"runs-nothing\"}").isNull());
      } finally {
         // Counting down again is harmless. It frees a handler that is still waiting if an
         // assertion failed before release.
         release.countDown();
         caller.shutdown();
         publisher.stop(0);
      }
   }

   @Test
   public void basicAuthentication() throws Exception {
      // The published library requires BASIC credentials for user vcsp. VCSP reads without
      // credentials or with the wrong password answer 401; the right credentials get 200 for both
      // lib.json and items.json.
      String lib = publish("pubBasic", "\"authenticationMethod\":\"BASIC\",\"userName\":\"vcsp\","
            + "\"password\":\"Secret1!x\"");
      String path = "/vcsp/lib/" + lib + "/lib.json";
      assertEquals(401, vcspStatus(path, null));
      assertEquals(401, vcspStatus(path, "vcsp:Wrong1!x"));
      assertEquals(200, vcspStatus(path, "vcsp:Secret1!x"));
      assertEquals(200, vcspStatus("/vcsp/lib/" + lib + "/items.json", "vcsp:Secret1!x"));

      String basic = "\"authenticationMethod\":\"BASIC\",\"userName\":\"vcsp\",\"password\":";
      // probe reports SUCCESS for the right password and INVALID_CREDENTIALS for the wrong one.
      assertEquals("SUCCESS", probe(server.url(path), basic + "\"Secret1!x\"").get("status").asText());
      assertEquals("INVALID_CREDENTIALS", probe(server.url(path), basic + "\"Wrong1!x\"").get("status").asText());
      // Creating a subscription with the wrong password is refused outright with 400 and
      // vcsp_not_authorized, even when it is on demand.
      Reply reply = server.call(SUB, "create", "{\"createSpec\":{\"name\":\"subBasic\",\"type\":\"SUBSCRIBED\","
            + backing("subBasic") + "," + subscriptionInfo(lib, true, basic + "\"Wrong1!x\"") + "}}");
      assertEquals(reply.body, 400, reply.status);
      assertTrue(reply.body, reply.body.contains("vcsp_not_authorized"));
   }

   @Test
   public void probeErrors() throws Exception {
      String none = "\"authenticationMethod\":\"NONE\"";
      // A probe of a lib.json path the server does not serve reports RESOURCE_NOT_FOUND with the
      // error id vcsp_library_not_found.
      JsonNode result = probe(server.url("/vcsp/lib/00000000-0000-4000-8000-000000000000/lib.json"), none);
      assertEquals("RESOURCE_NOT_FOUND", result.get("status").asText());
      assertEquals("vcsp_library_not_found", result.get("errorMessages").get(0).get("id").asText());
      // A local library that is not published gets no VCSP endpoint: a direct GET answers 404, and
      // probe reports RESOURCE_NOT_FOUND.
      String local = server.ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"unpublished\","
            + "\"type\":\"LOCAL\"," + backing("unpublished") + "}}").asText();
      assertEquals(404, vcspStatus("/vcsp/lib/" + local + "/lib.json", null));
      assertEquals("RESOURCE_NOT_FOUND", probe(server.url("/vcsp/lib/" + local + "/lib.json"), none)
            .get("status").asText());
      // An ftp URL is rejected as INVALID_URL.
      assertEquals("INVALID_URL", probe("ftp://127.0.0.1/lib.json", none).get("status").asText());
   }
}

/*
 * Exercises the library item services against one TestServer started for the whole class. start
 * creates a shared store folder and one library backed by it, so every item's files land at
 * store/libraryId/itemId, and the tests check both the API replies and that folder tree. Request
 * bodies are built by string concatenation, and server.ok hands back a JsonNode whose fields the
 * tests read. Each test creates its own items, so the tests do not rely on running in any order.
 * upload drives the update session protocol that filesStorageAndCopy needs for real file content.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Library items created, read, listed, updated, found, copied and deleted; files and storage read. */
public class LibraryItemJobTest {
   /**
    * The public item service and its internal local form take the same request shapes, so the same
    * helpers serve both.
    */
   private static final String ITEM = "com.vmware.content.library.item";
   private static final String INTERNAL = "com.vmware.contentinternal.local.library.item";
   /**
    * Shared by every test and set only in start; lib is the shared library that tests without
    * their own library add items to.
    */
   private static TestServer server;
   private static Path store;
   private static String lib;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
      // Created under the server's home, and its URI becomes the storage backing of every library
      // made here, so the server creates library folders directly under it.
      store = Files.createDirectories(server.home.resolve("store"));
      lib = newLibrary("lib");
   }

   private static String newLibrary(String name) throws Exception {
      // The name is pasted into the JSON unescaped, so it must not contain quotes or backslashes;
      // the reply is the new library id as text.
      return server.ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"" + name
            + "\",\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\""
            + store.toUri() + "\"}]}}").asText();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /**
    * Each item gets description "d-" plus its name and type iso; for name "a" that is "d-a", which
    * itemLifecycle asserts.
    */
   private static String create(String service, String library, String name) throws Exception {
      return server.ok(service, "create", "{\"createSpec\":{\"libraryId\":\"" + library + "\",\"name\":\"" + name
            + "\",\"description\":\"d-" + name + "\",\"type\":\"iso\"}}").asText();
   }

   /**
    * Returns a JSON object that is deliberately left open so callers can append "}" or more
    * fields; item("x") + "}" gives {"libraryItemId":"x"}.
    */
   private static String item(String id) {
      return "{\"libraryItemId\":\"" + id + "\"";
   }

   @Test
   public void itemLifecycle() throws Exception {
      // A library of its own keeps the list to exactly the two items made here, whatever other
      // tests put into the shared one.
      String lib = newLibrary("items");
      String a = create(ITEM, lib, "a");
      String b = create(ITEM, lib, "b");
      assertTrue(Files.isDirectory(store.resolve(lib).resolve(a)));
      JsonNode got = server.ok(ITEM, "get", item(a) + "}");
      assertEquals("a", got.get("name").asText());
      assertEquals("d-a", got.get("description").asText());
      assertEquals("iso", got.get("type").asText());
      assertEquals(lib, got.get("libraryId").asText());
      // A new item without files reports size 0 and is not cached, yet still has a version and a
      // creation time.
      assertEquals(0, got.get("size").asLong());
      assertFalse(got.get("cached").asBoolean());
      assertFalse(got.get("version").isNull());
      assertFalse(got.get("creationTime").isNull());
      JsonNode list = server.ok(ITEM, "list", "{\"libraryId\":\"" + lib + "\"}");
      assertEquals(2, list.size());
      assertTrue(list.toString().contains(a) && list.toString().contains(b));

      server.ok(ITEM, "update", item(a) + ",\"updateSpec\":{\"name\":\"a2\"}}");
      assertEquals("a2", server.ok(ITEM, "get", item(a) + "}").get("name").asText());
      // An exact string compare: the find by the new name must return a and nothing else, which
      // also shows the old name "a" is gone.
      assertEquals("[\"" + a + "\"]", server.ok(ITEM, "find", "{\"spec\":{\"name\":\"a2\"}}").toString());
      String found = server.ok(ITEM, "find", "{\"spec\":{\"libraryId\":\"" + lib + "\"}}").toString();
      assertTrue(found.contains(a) && found.contains(b));

      server.ok(ITEM, "delete", item(b) + "}");
      assertEquals("[\"" + a + "\"]", server.ok(ITEM, "list", "{\"libraryId\":\"" + lib + "\"}").toString());
      // Deleting the item also removes its folder from the store.
      assertFalse(Files.exists(store.resolve(lib).resolve(b)));
   }

   /** Uploads the bytes as one file of the item through an update session. */
   private static void upload(String itemId, String name, byte[] bytes) throws Exception {
      // The session id is wrapped in another open object that later requests extend, in the same
      // way item builds its id object.
      String session = server.ok(ITEM + ".updateSession", "create", "{\"createSpec\":" + item(itemId) + "}}").asText();
      String sid = "{\"updateSessionId\":\"" + session + "\"";
      // The SHA-1 of the bytes is declared up front in the file spec, to be checked against the
      // pushed content.
      String sha1 = DigestUtils.sha1Hex(bytes);
      JsonNode added = server.ok(ITEM + ".updatesession.file", "add", sid + ",\"fileSpec\":{\"name\":\"" + name
            + "\",\"sourceType\":\"PUSH\",\"checksumInfo\":{\"algorithm\":\"SHA1\",\"checksum\":\""
            + sha1 + "\"}}}");
      // The add reply supplies the URI that the raw bytes are PUT to, and only a 200 response
      // counts as an accepted upload.
      HttpURLConnection put = (HttpURLConnection) new URL(
            added.get("uploadEndpoint").get("uri").asText()).openConnection();
      put.setRequestMethod("PUT");
      put.setDoOutput(true);
      put.getOutputStream().write(bytes);
      assertEquals(200, put.getResponseCode());
      // Polls up to 100 times at 200 ms, about 20 seconds, until the file is READY; if it never
      // gets there, the loop simply ends and the session is completed anyway.
      for (int i = 0; i < 100 && !server.ok(ITEM + ".updatesession.file", "get", sid + ",\"fileName\":\"" + name
            + "\"}").get("status").asText().equals("READY"); i++) {
         Thread.sleep(200);
      }
      // Completion is requested only after the file is READY, and the next loop waits for the
      // session to reach DONE before the caller reads any files.
      server.ok(ITEM + ".updateSession", "complete", sid + "}");
      for (int i = 0; i < 100 && !server.ok(ITEM + ".updateSession", "get", sid + "}").get("state").asText()
            .equals("DONE"); i++) {
         Thread.sleep(200);
      }
   }

   @Test
   public void filesStorageAndCopy() throws Exception {
      // Created without a type or description, unlike the create helper, so the minimal create
      // spec is exercised as well.
      String src = server.ok(ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib
            + "\",\"name\":\"src\"}}").asText();
      byte[] bytes = "hello bytes".getBytes(StandardCharsets.UTF_8);
      upload(src, "data.bin", bytes);
      JsonNode files = server.ok(ITEM + ".file", "list", item(src) + "}");
      assertEquals(1, files.size());
      // Getting the file by name must return exactly the single entry that the file list reports.
      assertEquals(files.get(0), server.ok(ITEM + ".file", "get", item(src) + ",\"name\":\"data.bin\"}"));
      assertEquals(bytes.length, files.get(0).get("size").asLong());
      assertEquals(DigestUtils.sha1Hex(bytes),
            files.get(0).get("checksumInfo").get("checksum").asText());
      JsonNode storage = server.ok(ITEM + ".storage", "list", item(src) + "}");
      // The storage list and the storage get for the same file name must match in full.
      assertEquals(storage, server.ok(ITEM + ".storage", "get", item(src) + ",\"fileName\":\"data.bin\"}"));
      assertEquals(bytes.length, storage.get(0).get("size").asLong());
      String uri = storage.get(0).get("storageUris").get(0).asText();
      // The file's storage URI lies inside the item's folder, and the next assertion reads the
      // bytes straight from disk through it.
      assertTrue(uri.startsWith(store.resolve(lib).resolve(src).toUri().toString()));
      assertEquals(new String(bytes, StandardCharsets.UTF_8),
            new String(Files.readAllBytes(Paths.get(URI.create(uri))), StandardCharsets.UTF_8));
      // getByDatastorePath maps the file's plain file system path back to the item that owns it.
      assertEquals(src, server.ok(ITEM + "Path", "getByDatastorePath",
            "{\"datastorePath\":\"" + Paths.get(URI.create(uri)) + "\"}").get("id").asText());

      // Copies into the same library under a new name; the reply is the id of the copy.
      String copy = server.ok(ITEM, "copy", "{\"sourceLibraryItemId\":\"" + src + "\",\"destinationCreateSpec\":"
            + "{\"name\":\"copy\",\"libraryId\":\"" + lib + "\"}}").asText();
      // The copy's file list, including size and checksum, must equal the source's.
      assertEquals(files, server.ok(ITEM + ".file", "list", item(copy) + "}"));
      String copyUri = server.ok(ITEM + ".storage", "list", item(copy) + "}").get(0).get("storageUris").get(0).asText();
      // The copy has its own storage under its own id rather than pointing at the source's files.
      assertTrue(copyUri.contains(copy));
      assertEquals(new String(bytes, StandardCharsets.UTF_8),
            new String(Files.readAllBytes(Paths.get(URI.create(copyUri))), StandardCharsets.UTF_8));
      // The copy's item size is the 11 bytes of "hello bytes", the same as its one file.
      assertEquals(bytes.length, server.ok(ITEM, "get", item(copy) + "}").get("size").asLong());
   }

   @Test
   public void internalForm() throws Exception {
      // The internal form creates through the same helper, so the item still gets description
      // "d-i".
      String id = create(INTERNAL, lib, "i");
      assertTrue(server.ok(INTERNAL, "list", "{\"libraryId\":\"" + lib + "\"}").toString().contains(id));
      server.ok(INTERNAL, "update", item(id) + ",\"updateSpec\":{\"name\":\"i2\"}}");
      JsonNode got = server.ok(INTERNAL, "get", item(id) + "}");
      assertEquals("i2", got.get("name").asText());
      // Renaming to i2 leaves the description untouched.
      assertEquals("d-i", got.get("description").asText());
      assertEquals(lib, got.get("libraryId").asText());
      server.ok(INTERNAL, "delete", item(id) + "}");
      // After the delete, a get through the internal form answers 404 NotFound.
      server.error(404, "NotFound", INTERNAL, "get", item(id) + "}");
      assertFalse(Files.exists(store.resolve(lib).resolve(id)));
   }

   @Test
   public void errors() throws Exception {
      // This item holds the name dup, so the second create with that name in the same library
      // conflicts.
      String id = create(ITEM, lib, "dup");
      // The 409 message names both the library's name, lib, and its id.
      assertEquals("Item name dup is already used in library lib (" + lib + ").",
            server.error(409, "AlreadyExists", ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib
                  + "\",\"name\":\"dup\",\"type\":\"iso\"}}").get("defaultMessage").asText());
      // A fresh random UUID names an item that does not exist.
      String unknown = UUID.randomUUID().toString();
      assertEquals("Library item " + unknown + " was not found.",
            server.error(404, "NotFound", ITEM, "get", item(unknown) + "}").get("defaultMessage").asText());
      // An existing item with an unknown file name also gives 404.
      server.error(404, "NotFound", ITEM + ".file", "get", item(id) + ",\"name\":\"none\"}");
      // An item folder path, not a file path, is refused with 400 InvalidArgument.
      server.error(400, "InvalidArgument", ITEM + "Path", "getByDatastorePath",
            "{\"datastorePath\":\"" + store.resolve(lib).resolve(id) + "\"}");
      // Removes the item so the shared library no longer holds the name dup.
      server.ok(ITEM, "delete", item(id) + "}");
   }
}

package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer;
import com.vmware.cl.TestServer.Reply;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Library items created, read, listed, updated, found, copied and deleted; files and storage read (issue 10). */
public class LibraryItemJobTest {
   private static final String ITEM = "com.vmware.content.library.item";
   private static final String INTERNAL = "com.vmware.contentinternal.local.library.item";
   private static TestServer server;
   private static Path store;
   private static String lib;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
      store = Files.createDirectories(server.home.resolve("store"));
      lib = ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"lib\","
            + "\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\""
            + store.toUri() + "\"}]}}").asText();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   private static JsonNode ok(String service, String op, String json) throws Exception {
      Reply reply = server.call(service, op, json);
      assertEquals(reply.body, 200, reply.status);
      return reply.json().get("value");
   }

   private static JsonNode error(int status, String type, String service, String op, String json)
         throws Exception {
      Reply reply = server.call(service, op, json);
      assertEquals(reply.body, status, reply.status);
      assertEquals("com.vmware.vapi.std.errors." + type, reply.json().get("type").asText());
      return reply.json().get("messages").get(0);
   }

   private static String create(String service, String name) throws Exception {
      return ok(service, "create", "{\"createSpec\":{\"libraryId\":\"" + lib + "\",\"name\":\"" + name
            + "\",\"description\":\"d-" + name + "\",\"type\":\"iso\"}}").asText();
   }

   private static String item(String id) {
      return "{\"libraryItemId\":\"" + id + "\"";
   }

   @Test
   public void itemLifecycle() throws Exception {
      String a = create(ITEM, "a");
      String b = create(ITEM, "b");
      assertTrue(Files.isDirectory(store.resolve(lib).resolve(a)));
      JsonNode got = ok(ITEM, "get", item(a) + "}");
      assertEquals("a", got.get("name").asText());
      assertEquals("d-a", got.get("description").asText());
      assertEquals("iso", got.get("type").asText());
      assertEquals(lib, got.get("libraryId").asText());
      assertEquals(0, got.get("size").asLong());
      assertFalse(got.get("cached").asBoolean());
      assertFalse(got.get("version").isNull());
      assertFalse(got.get("creationTime").isNull());
      String both = "[\"" + a + "\",\"" + b + "\"]";
      assertEquals(both, ok(ITEM, "list", "{\"libraryId\":\"" + lib + "\"}").toString());

      ok(ITEM, "update", item(a) + ",\"updateSpec\":{\"name\":\"a2\"}}");
      assertEquals("a2", ok(ITEM, "get", item(a) + "}").get("name").asText());
      assertEquals("[\"" + a + "\"]", ok(ITEM, "find", "{\"spec\":{\"name\":\"a2\"}}").toString());
      assertTrue(ok(ITEM, "find", "{\"spec\":{\"libraryId\":\"" + lib + "\"}}").toString().contains(b));

      // the last three parts of a file path in the storage hold the library, item and file ids
      assertEquals(a, ok(ITEM + "Path", "getByDatastorePath", "{\"datastorePath\":\""
            + store.resolve(lib).resolve(a).resolve("f_" + UUID.randomUUID() + ".iso") + "\"}")
                  .get("id").asText());

      ok(ITEM, "delete", item(b) + "}");
      assertEquals("[\"" + a + "\"]", ok(ITEM, "list", "{\"libraryId\":\"" + lib + "\"}").toString());
      assertFalse(Files.exists(store.resolve(lib).resolve(b)));
      ok(ITEM, "delete", item(a) + "}");
   }

   @Test
   public void internalForm() throws Exception {
      String id = create(INTERNAL, "i");
      assertTrue(ok(INTERNAL, "list", "{\"libraryId\":\"" + lib + "\"}").toString().contains(id));
      ok(INTERNAL, "update", item(id) + ",\"updateSpec\":{\"name\":\"i2\"}}");
      JsonNode got = ok(INTERNAL, "get", item(id) + "}");
      assertEquals("i2", got.get("name").asText());
      assertEquals("d-i", got.get("description").asText());
      assertEquals(lib, got.get("libraryId").asText());
      ok(INTERNAL, "delete", item(id) + "}");
      error(404, "NotFound", INTERNAL, "get", item(id) + "}");
      assertFalse(Files.exists(store.resolve(lib).resolve(id)));
   }

   @Test
   public void errors() throws Exception {
      String id = create(ITEM, "dup");
      assertEquals("Item name dup is already used in library lib (" + lib + ").",
            error(409, "AlreadyExists", ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib
                  + "\",\"name\":\"dup\",\"type\":\"iso\"}}").get("defaultMessage").asText());
      String unknown = UUID.randomUUID().toString();
      assertEquals("Library item " + unknown + " was not found.",
            error(404, "NotFound", ITEM, "get", item(unknown) + "}").get("defaultMessage").asText());
      error(404, "NotFound", ITEM + ".file", "get", item(id) + ",\"name\":\"none\"}");
      error(400, "InvalidArgument", ITEM + "Path", "getByDatastorePath",
            "{\"datastorePath\":\"" + store.resolve(lib).resolve(id) + "\"}");
      ok(ITEM, "delete", item(id) + "}");
   }
}

/*
 * Exercises local libraries through three services: the local library service, the generic library
 * service and an internal local form. start makes a store folder under the server's home that
 * every library uses as its storage backing, and each library gets its own folder store/libraryId.
 * Tests check that a change made through one service can be seen through another, that folders and
 * the lib.json file appear and disappear on disk, and what errors are returned. Every test creates
 * its own libraries, so the tests do not depend on their order.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Local libraries created, read, listed, updated, found and deleted over HTTP. */
public class LocalLibraryJobTest {
   private static final String LOCAL = "com.vmware.content.localLibrary";
   private static final String LIBRARY = "com.vmware.content.library";
   private static final String INTERNAL = "com.vmware.contentinternal.local.library";
   private static TestServer server;
   private static Path store;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
      store = Files.createDirectories(server.home.resolve("store"));
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /**
    * publishInfo is spliced in after the storage backings, so it must be empty or begin with a
    * comma, for example ",\"publishInfo\":{...}"; the name is not escaped.
    */
   private static String create(String name, String publishInfo) throws Exception {
      return server.ok(LOCAL, "create", "{\"createSpec\":{\"name\":\"" + name + "\",\"description\":\"d\","
            + "\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\""
            + store.toUri() + "\"}]" + publishInfo + "}}").asText();
   }

   /**
    * Returns a JSON object left open for callers to close or extend, in the same way as the item
    * helper in the item tests.
    */
   private static String lib(String id) {
      return "{\"libraryId\":\"" + id + "\"";
   }

   @Test
   public void localLibraryLifecycle() throws Exception {
      String id = create("lib1", "");
      // Creating the library makes its folder at store/id.
      assertTrue(Files.isDirectory(store.resolve(id)));
      JsonNode got = server.ok(LOCAL, "get", lib(id) + "}");
      assertEquals("lib1", got.get("name").asText());
      assertEquals("d", got.get("description").asText());
      assertEquals("LOCAL", got.get("type").asText());
      assertEquals(store.toUri().toString(), got.get("storageBackings").get(0).get("storageUri").asText());
      assertEquals("OTHER", got.get("storageBackings").get(0).get("type").asText());
      assertFalse(got.get("creationTime").isNull());
      assertFalse(got.get("version").isNull());
      assertTrue(server.ok(LOCAL, "list", "{}").toString().contains(id));
      // A local library is also listed by the generic library service.
      assertTrue(server.ok(LIBRARY, "list", "{}").toString().contains(id));

      // An update through the local service is read back through the generic one, and the next two
      // lines do the reverse, so both services work on the same library.
      server.ok(LOCAL, "update", lib(id) + ",\"updateSpec\":{\"description\":\"d2\"}}");
      assertEquals("d2", server.ok(LIBRARY, "get", lib(id) + "}").get("description").asText());
      server.ok(LIBRARY, "update", lib(id) + ",\"updateSpec\":{\"description\":\"d3\"}}");
      assertEquals("d3", server.ok(LOCAL, "get", lib(id) + "}").get("description").asText());
      // find by exact name returns only this library, and an unknown name gives an empty array
      // rather than an error.
      assertEquals("[\"" + id + "\"]", server.ok(LIBRARY, "find", "{\"spec\":{\"name\":\"lib1\"}}").toString());
      assertEquals("[]", server.ok(LIBRARY, "find", "{\"spec\":{\"name\":\"other\"}}").toString());

      server.ok(LOCAL, "delete", lib(id) + "}");
      server.error(404, "NotFound", LOCAL, "get", lib(id) + "}");
      // Deleting the library also removes its folder.
      assertFalse(Files.exists(store.resolve(id)));
   }

   @Test
   public void internalForm() throws Exception {
      // The internal form takes storageLocations instead of storageBackings and no type, yet the
      // library is created as LOCAL.
      String id = server.ok(INTERNAL, "create", "{\"createSpec\":{\"name\":\"ilib\",\"description\":\"d\","
            + "\"storageLocations\":[{\"storageUri\":\"" + store.toUri() + "\"}]}}").asText();
      assertTrue(Files.isDirectory(store.resolve(id)));
      assertTrue(server.ok(INTERNAL, "list", "{}").toString().contains(id));
      server.ok(INTERNAL, "update", lib(id) + ",\"updateSpec\":{\"description\":\"i2\"}}");
      JsonNode got = server.ok(INTERNAL, "get", lib(id) + "}");
      assertEquals("ilib", got.get("name").asText());
      assertEquals("i2", got.get("description").asText());
      assertEquals("LOCAL", got.get("type").asText());
      server.ok(INTERNAL, "delete", lib(id) + "}");
      server.error(404, "NotFound", INTERNAL, "get", lib(id) + "}");
      assertFalse(Files.exists(store.resolve(id)));
   }

   @Test
   public void errors() throws Exception {
      // An empty name is refused with 400 and a specific message.
      JsonNode message = server.error(400, "InvalidArgument", LOCAL, "create",
            "{\"createSpec\":{\"name\":\"\",\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\","
                  + "\"storageUri\":\"" + store.toUri() + "\"}]}}");
      assertEquals("The name is empty.", message.get("defaultMessage").asText());
      String unknown = UUID.randomUUID().toString();
      assertEquals("Library " + unknown + " was not found.",
            server.error(404, "NotFound", LOCAL, "get", lib(unknown) + "}").get("defaultMessage").asText());
      // The internal get answers 404 for an unknown id just as the local service does.
      server.error(404, "NotFound", INTERNAL, "get", lib(unknown) + "}");
   }

   @Test
   public void updateOfLocalLibraryKeepsLibJson() throws Exception {
      // With persistJsonEnabled set, the library keeps a lib.json in its folder.
      String id = create("pub", ",\"publishInfo\":{\"published\":true,\"persistJsonEnabled\":true,"
            + "\"authenticationMethod\":\"NONE\"}");
      Path libJson = store.resolve(id).resolve("lib.json");
      server.ok(LOCAL, "update", lib(id) + ",\"updateSpec\":{\"description\":\"new\"}}");
      // A description update rewrites lib.json, so the new text appears in the file.
      assertTrue(new String(Files.readAllBytes(libJson), StandardCharsets.UTF_8).contains("\"new\""));
      // Turning persistJsonEnabled off while still published is stored and read back as false by
      // the next get.
      server.ok(LOCAL, "update", lib(id) + ",\"updateSpec\":{\"publishInfo\":{\"published\":true,"
            + "\"persistJsonEnabled\":false,\"authenticationMethod\":\"NONE\"}}}");
      assertFalse(server.ok(LOCAL, "get", lib(id) + "}").get("publishInfo").get("persistJsonEnabled").asBoolean());
      // The file may be removed after the update has returned, so this polls up to 50 times at 100
      // ms, about 5 seconds.
      for (int i = 0; i < 50 && Files.exists(libJson); i++) {
         Thread.sleep(100);
      }
      assertFalse(Files.exists(libJson));
   }

   @Test
   public void libraryOptimizedForRemotePublishIsOnlyRefusedAnExplicitUnpublish() throws Exception {
      // A published library with optimizeRemotePublishing set.
      String id = create("optimized", ",\"publishInfo\":{\"published\":true,\"authenticationMethod\":\"NONE\"},"
            + "\"optimizationInfo\":{\"optimizeRemotePublishing\":true}");
      // An update of publishInfo that leaves out "published" keeps the library published.
      server.ok(LOCAL, "update", lib(id) + ",\"updateSpec\":{\"publishInfo\":{\"authenticationMethod\":\"NONE\"}}}");
      assertTrue(server.ok(LOCAL, "get", lib(id) + "}").get("publishInfo").get("published").asBoolean());
      // Only an explicit published false is refused, with 400 InvalidArgument.
      server.error(400, "InvalidArgument", LOCAL, "update",
            lib(id) + ",\"updateSpec\":{\"publishInfo\":{\"published\":false}}}");
   }
}

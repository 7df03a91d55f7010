/*
 * Runs the server once for the whole class and works on libraries through its JSON API. One test
 * follows an item on a datastore backing through upload, download, copy and delete, checking the
 * files in the datastore folder at each step. The other checks that an unknown datastore and
 * shares that cannot be mounted are refused with the expected error ids. Names and client tokens
 * are random, so tests never collide on earlier data in the same database.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer;
import com.vmware.cl.TestServer.Reply;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Libraries on a datastore of the stand-in management server (a folder named in the settings),
 * and on NFS or SMB shares.
 */
public class DatastoreBackingJobTest {
   private static final String LOCAL = "com.vmware.content.localLibrary";
   private static final String ITEM = "com.vmware.content.library.item";
   private static TestServer server;
   private static Path datastore;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
      // The datastore folder lies under the server's home, so the test can look at the files the
      // server writes there.
      datastore = server.home.resolve("datastores/datastore-1");
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /**
    * Unlike TestServer.error, this checks only the error type and not the HTTP status.
    */
   private static JsonNode error(String type, String service, String op, String json)
         throws Exception {
      Reply reply = server.call(service, op, json);
      assertEquals(reply.body, "com.vmware.vapi.std.errors." + type,
            reply.json().get("type").asText());
      return reply.json().get("messages").get(0);
   }

   private static String library(String backing) {
      // A random name per call, so each library created gets a name no other library has.
      return "{\"createSpec\":{\"name\":\"" + UUID.randomUUID()
            + "\",\"type\":\"LOCAL\",\"storageBackings\":[" + backing + "]}}";
   }

   private static String token() {
      // A new client token per request, so no two requests share a token.
      return "\"clientToken\":\"" + UUID.randomUUID() + "\"";
   }

   /** The value of the session's field once it is one of the states, waiting up to 20 s. */
   private static JsonNode await(String service, String json, String field, String states)
         throws Exception {
      // Reads the session every 200 ms until the field's text is found inside states, a
      // space-separated list matched as a substring. After the 101st read (i == 100, about 20 s)
      // it returns whatever it got, so the caller's assertion shows the actual state.
      for (int i = 0;; i++) {
         JsonNode value = server.ok(service, "get", json);
         if (states.contains(value.get(field).asText()) || i == 100) {
            return value;
         }
         Thread.sleep(200);
      }
   }

   private static String only(Path folder) throws Exception {
      // The folder must hold exactly one file; its content is returned as UTF-8 text.
      File[] files = folder.toFile().listFiles();
      assertEquals(1, files.length);
      return FileUtils.readFileToString(files[0], StandardCharsets.UTF_8);
   }

   @Test
   public void itemFilesLieOnTheDatastore() throws Exception {
      String lib = server.ok(LOCAL, "create",
            library("{\"type\":\"DATASTORE\",\"datastoreId\":\"datastore-1\"}")).asText();
      // The library's folder is named contentlib- followed by the library id.
      Path libFolder = datastore.resolve("contentlib-" + lib);
      assertTrue(Files.isDirectory(libFolder));
      String item = server.ok(ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib
            + "\",\"name\":\"a\",\"type\":\"file\"}}").asText();

      // Upload through an update session: the bytes land in the item folder of the datastore.
      String update = server.ok(ITEM + ".updateSession", "create", "{" + token()
            + ",\"createSpec\":{\"libraryItemId\":\"" + item + "\"}}").asText();
      // The file is added as PUSH, so the reply holds an endpoint URI where the client itself
      // sends the bytes.
      String upload = server.ok(ITEM + ".updatesession.file", "add", "{\"updateSessionId\":\"" + update
            + "\",\"fileSpec\":{\"name\":\"a.txt\",\"sourceType\":\"PUSH\"}}")
            .get("uploadEndpoint").get("uri").asText();
      HttpURLConnection put = (HttpURLConnection) new URL(upload).openConnection();
      put.setRequestMethod("PUT");
      put.setDoOutput(true);
      put.getOutputStream().write("on the datastore".getBytes(StandardCharsets.UTF_8));
      // The upload must be accepted with 200 before the session is completed.
      assertEquals(200, put.getResponseCode());
      server.ok(ITEM + ".updateSession", "complete", "{\"updateSessionId\":\"" + update + "\"}");
      // Completion runs on its own, so the test waits for DONE or ERROR and then asserts DONE.
      assertEquals("DONE", await(ITEM + ".updateSession", "{\"updateSessionId\":\"" + update
            + "\"}", "state", "DONE ERROR").get("state").asText());
      // Each item's files lie in a subfolder named by the item id.
      assertEquals("on the datastore", only(libFolder.resolve(item)));

      // Download through a download session.
      String download = server.ok(ITEM + ".downloadSession", "create", "{" + token()
            + ",\"createSpec\":{\"libraryItemId\":\"" + item + "\"}}").asText();
      String file = "{\"downloadSessionId\":\"" + download + "\",\"fileName\":\"a.txt\"";
      server.ok(ITEM + ".downloadsession.file", "prepare", file + ",\"endpointType\":\"HTTPS\"}");
      // Preparing runs on its own, so the endpoint URI is read only after the status reaches
      // PREPARED or ERROR.
      JsonNode prepared = await(ITEM + ".downloadsession.file", file + "}", "status",
            "PREPARED ERROR");
      try (java.io.InputStream in =
            new URL(prepared.get("downloadEndpoint").get("uri").asText()).openStream()) {
         assertEquals("on the datastore", IOUtils.toString(in, StandardCharsets.UTF_8));
      }

      // Copy into the same library, then delete the source item.
      String copy = server.ok(ITEM, "copy", "{" + token() + ",\"sourceLibraryItemId\":\"" + item
            + "\",\"destinationCreateSpec\":{\"libraryId\":\"" + lib + "\",\"name\":\"b\"}}")
            .asText();
      // The copy gets its own folder, named by the new item id, holding the same bytes.
      assertEquals("on the datastore", only(libFolder.resolve(copy)));
      server.ok(ITEM, "delete", "{\"libraryItemId\":\"" + item + "\"}");
      // Deleting the item removes its folder; deleting the library then removes the library
      // folder.
      assertFalse(Files.exists(libFolder.resolve(item)));
      server.ok(LOCAL, "delete", "{\"libraryId\":\"" + lib + "\"}");
      assertFalse(Files.exists(libFolder));
   }

   @Test
   public void unknownDatastoreAndUnmountableSharesAreRefused() throws Exception {
      // datastore-9 is not among the configured datastores, so creating the library fails before
      // any folder is made.
      JsonNode unknown = error("InvalidArgument", LOCAL, "create",
            library("{\"type\":\"DATASTORE\",\"datastoreId\":\"datastore-9\"}"));
      assertEquals("invalid_storage_backing_does_not_exist", unknown.get("id").asText());

      // This machine mounts no share: the mount script's error reaches the caller.
      JsonNode nfs = error("InvalidArgument", LOCAL, "create",
            library("{\"type\":\"OTHER\",\"storageUri\":\"nfs://127.0.0.1/export/lib\"}"));
      assertEquals("nfs_mount_error", nfs.get("id").asText());
      // The third argument holds the mount script's message, and the second is part of the mount
      // folder's name under nfsmounts.
      String reason = nfs.get("args").get(2).asText();
      assertTrue(reason, reason.startsWith("cannot mount 127.0.0.1:/export/lib on "
            + server.home.resolve("nfsmounts/library-nfs-mount-"
                  + nfs.get("args").get(1).asText())));
      JsonNode smb = error("InvalidArgument", LOCAL, "create",
            library("{\"type\":\"OTHER\",\"storageUri\":\"smb://127.0.0.1/share/lib\"}"));
      assertEquals("windows_share_mount_error", smb.get("id").asText());
      // The SMB share is turned into the //host/share/path form before mounting.
      assertTrue(smb.get("args").get(2).asText().startsWith("cannot mount //127.0.0.1/share/lib"));
   }
}

/*
 * Drives the item file API end to end against a TestServer. One library, created once with a
 * folder under the server home as its storage backing, is shared by every test, and each test
 * creates its own items. The helpers run in a fixed order: item creates an item, session opens an
 * update session on it, push or a PULL add places files, validate reports missing or invalid
 * files, and complete ends the session and polls until it is DONE. Results are checked through the
 * service answers, the item's file list and the bytes written under store/<library>/<item>.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.vmware.cl.TestServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Files uploaded into items through update sessions, the transfer service and the type adapters. */
public class UploadJobTest {
   /**
    * Service names. SESSION and FILE both extend the item name, and FILE's segment is lower case,
    * unlike SESSION's.
    */
   static final String ITEM = "com.vmware.content.library.item";
   static final String SESSION = ITEM + ".updateSession";
   static final String FILE = ITEM + ".updatesession.file";
   /**
    * A minimal OVF descriptor with one File reference, disk1.vmdk, that backs disk d1, and one
    * VirtualSystem, vm1. ovfPackageIsValidatedAndTyped relies on both.
    */
   static final String OVF = "<Envelope xmlns=\"http://schemas.dmtf.org/ovf/envelope/1\" "
         + "xmlns:ovf=\"http://schemas.dmtf.org/ovf/envelope/1\"><References><File ovf:id=\"f1\" "
         + "ovf:href=\"disk1.vmdk\"/></References><DiskSection><Info>Disks</Info><Disk "
         + "ovf:diskId=\"d1\" ovf:fileRef=\"f1\" ovf:capacity=\"1048576\"/></DiskSection>"
         + "<VirtualSystem ovf:id=\"vm1\"><Info>A VM</Info></VirtualSystem></Envelope>";
   /**
    * Set once in start and shared by all tests. No test deletes the library, so items from every
    * test pile up in it.
    */
   static TestServer server;
   static Path store;
   static String lib;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
      store = Files.createDirectories(server.home.resolve("store"));
      // The create answer is the new library's id as a JSON string, so asText gives the bare id
      // that every item spec uses.
      lib = ok("com.vmware.content.localLibrary", "create", "{\"createSpec\":{\"name\":\"lib\","
            + "\"type\":\"LOCAL\",\"storageBackings\":[{\"type\":\"OTHER\",\"storageUri\":\""
            + store.toUri() + "\"}]}}").asText();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   static JsonNode ok(String service, String op, String json) throws Exception {
      return server.ok(service, op, json);
   }

   static String error(int status, String type, String service, String op, String json)
         throws Exception {
      // Gives back the defaultMessage field of the error body. The tests in this class discard it.
      return server.error(status, type, service, op, json).get("defaultMessage").asText();
   }

   static String item(String name, String type) throws Exception {
      return ok(ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib + "\",\"name\":\"" + name
            + "\",\"type\":\"" + type + "\"}}").asText();
   }

   static String session(String item) throws Exception {
      return ok(SESSION, "create", "{\"createSpec\":{\"libraryItemId\":\"" + item + "\"}}").asText();
   }

   /**
    * Yields an open JSON object holding only updateSessionId, with no closing brace. Each caller
    * appends either "}" or more fields and then "}". For session "s" it yields
    * {"updateSessionId":"s".
    */
   static String id(String session) {
      return "{\"updateSessionId\":\"" + session + "\"";
   }

   /** Adds a pushed file and PUTs its content to the upload URI; the file's info after. */
   static JsonNode push(String session, String name, String content) throws Exception {
      String uri = ok(FILE, "add", id(session) + ",\"fileSpec\":{\"name\":\"" + name
            + "\",\"sourceType\":\"PUSH\"}}").get("uploadEndpoint").get("uri").asText();
      // The upload URI must point back at the test server, which also serves the transfer
      // endpoint. If it does not, the URI becomes the assertion message.
      assertTrue(uri, uri.startsWith(server.url("/")));
      assertEquals(200, put(uri, content));
      return ok(FILE, "get", id(session) + ",\"fileName\":\"" + name + "\"}");
   }

   static int put(String uri, String content) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      // The body is written as UTF-8 bytes, so the sizes reported later count bytes: "iso bytes"
      // is 9.
      connection.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
      // getResponseCode sends the request and returns the status, 4xx included, without throwing.
      return connection.getResponseCode();
   }

   static JsonNode validate(String session) throws Exception {
      return ok(FILE, "validate", id(session) + "}");
   }

   /** Completes the session and waits until it has ended. */
   static String complete(String session) throws Exception {
      ok(SESSION, "complete", id(session) + "}");
      return waitFor(SESSION, id(session) + "}", "state", "DONE");
   }

   /**
    * Polls the get operation up to 100 times, sleeping 100 ms before each poll, so about 10 s at
    * most, and stops as soon as field equals value. It returns the last value seen, so a caller's
    * assertEquals shows the state that never changed instead of timing out.
    */
   static String waitFor(String service, String json, String field, String value) throws Exception {
      String state = null;
      for (int i = 0; i < 100 && !value.equals(state); i++) {
         Thread.sleep(100);
         state = ok(service, "get", json).get(field).asText();
      }
      return state;
   }

   /** Uploads the files (name, content, ...) into the item. */
   static void upload(String item, String... files) throws Exception {
      String session = session(item);
      // files holds name and content pairs, so its length must be even; with an odd count the loop
      // reads past the end.
      for (int i = 0; i < files.length; i += 2) {
         push(session, files[i], files[i + 1]);
      }
      assertEquals("DONE", complete(session));
   }

   @Test
   public void uploadPushedAndPulledFiles() throws Exception {
      String item = item("i", "iso");
      String session = session(item);
      JsonNode iso = push(session, "a.iso", "iso bytes");
      // A pushed file is READY as soon as its PUT returns, and its size is the byte count: 9 for
      // "iso bytes", 5 for "text!".
      assertEquals("READY", iso.get("status").asText());
      assertEquals(9, iso.get("size").asLong());
      assertEquals(5, push(session, "b.txt", "text!").get("size").asLong());
      assertEquals("{\"hasErrors\":false,\"missingFiles\":[],\"invalidFiles\":[]}",
            validate(session).toString());
      assertEquals("DONE", complete(session));
      assertEquals("{\"a.iso\":9,\"b.txt\":5}", files(item));
      // Stored files go to store/<library id>/<item id>, and the part of the session id before the
      // first ':' is added to the base name. For a session "abc:1", a.iso is stored as a_abc.iso.
      Path folder = store.resolve(lib).resolve(item);
      assertEquals(2, folder.toFile().list().length);
      assertEquals("iso bytes", new String(Files.readAllBytes(folder.resolve("a_"
            + session.substring(0, session.indexOf(':')) + ".iso")), StandardCharsets.UTF_8));

      // A throwaway HTTP source on an ephemeral port serves the 6 bytes of "pulled" for the PULL
      // file. The declared length of 6 must match the body.
      HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      source.createContext("/c.txt", exchange -> {
         exchange.sendResponseHeaders(200, 6);
         exchange.getResponseBody().write("pulled".getBytes(StandardCharsets.UTF_8));
         exchange.close();
      });
      source.start();
      try {
         session = session(item);
         ok(FILE, "add", id(session) + ",\"fileSpec\":{\"name\":\"c.txt\",\"sourceType\":\"PULL\","
               + "\"sourceEndpoint\":{\"uri\":\"http://127.0.0.1:" + source.getAddress().getPort()
               + "/c.txt\"}}}");
         // A pulled file is fetched in the background, so the test polls until it is READY before
         // validating.
         assertEquals("READY", waitFor(FILE, id(session) + ",\"fileName\":\"c.txt\"}", "status", "READY"));
         assertEquals("{\"hasErrors\":false,\"missingFiles\":[],\"invalidFiles\":[]}",
               validate(session).toString());
         assertEquals("DONE", complete(session));
      } finally {
         // Stopped in finally so that a failed assertion does not leave the source's port open.
         source.stop(0);
      }
      // The second session only adds c.txt. The files from the first session stay on the item.
      assertEquals("{\"a.iso\":9,\"b.txt\":5,\"c.txt\":6}", files(item));
   }

   @Test
   public void importFromDatastoreFile() throws Exception {
      Path source = Files.createDirectories(server.home.resolve("datastores/datastore-1/isos"))
            .resolve("src.iso");
      Files.write(source, "datastore bytes".getBytes(StandardCharsets.UTF_8));
      String item = item("ds", "iso");
      String session = session(item);
      // datastore-9 has no folder under the home, so adding a PULL from it is refused at once with
      // 400.
      error(400, "InvalidArgument", FILE, "add", id(session) + ",\"fileSpec\":{\"name\":\"x.iso\","
            + "\"sourceType\":\"PULL\",\"sourceEndpoint\":{\"uri\":\"ds:///vmfs/volumes/datastore-9/isos/src.iso\"}}}");
      ok(FILE, "add", id(session) + ",\"fileSpec\":{\"name\":\"src.iso\",\"sourceType\":\"PULL\","
            + "\"sourceEndpoint\":{\"uri\":\"ds:///vmfs/volumes/datastore-1/isos/src.iso\"}}}");
      assertEquals("READY", waitFor(FILE, id(session) + ",\"fileName\":\"src.iso\"}", "status", "READY"));
      assertEquals("{\"hasErrors\":false,\"missingFiles\":[],\"invalidFiles\":[]}",
            validate(session).toString());
      assertEquals("DONE", complete(session));
      // "datastore bytes" is 15 bytes. The stored copy follows the same name_<session prefix>.ext
      // rule as pushed files.
      assertEquals("{\"src.iso\":15}", files(item));
      assertEquals("datastore bytes", new String(Files.readAllBytes(store.resolve(lib).resolve(item)
            .resolve("src_" + session.substring(0, session.indexOf(':')) + ".iso")), StandardCharsets.UTF_8));
   }

   /**
    * Renders the item's file list as {"name":size,...} in list order. Each entry starts with a
    * comma, which substring(1) drops, so the item must have at least one file.
    */
   private static String files(String item) throws Exception {
      StringBuilder sizes = new StringBuilder();
      for (JsonNode file : ok(ITEM + ".file", "list", "{\"libraryItemId\":\"" + item + "\"}")) {
         sizes.append(",\"").append(file.get("name").asText()).append("\":").append(file.get("size"));
      }
      return "{" + sizes.substring(1) + "}";
   }

   @Test
   public void ovfPackageIsValidatedAndTyped() throws Exception {
      String item = item("o", "ovf");
      String session = session(item);
      push(session, "t.ovf", OVF);
      // With only the descriptor present, validation reports the href of its File reference as
      // missing.
      JsonNode missing = validate(session);
      assertTrue(missing.get("hasErrors").asBoolean());
      assertEquals("[\"disk1.vmdk\"]", missing.get("missingFiles").toString());
      push(session, "disk1.vmdk", "disk");
      assertEquals("{\"hasErrors\":false,\"missingFiles\":[],\"invalidFiles\":[]}",
            validate(session).toString());
      assertEquals("DONE", complete(session));
      assertEquals("ovf", ok(ITEM, "get", "{\"libraryItemId\":\"" + item + "\"}").get("type").asText());
      // The internal inventory query with the OvfTemplate binding class exposes the parsed
      // descriptor. vmName matches the VirtualSystem id, and vmCount is 1 for its single
      // VirtualSystem.
      JsonNode template = ok("com.vmware.contentinternal.invQueryService", "query", "{\"id\":\""
            + item + "\",\"bindingClass\":\"com.vmware.content.type.ovf.OvfTemplate\"}").get(0);
      assertEquals("vm1", template.get("vmTemplate").get("vmName").asText());
      assertEquals(1, template.get("vmCount").asInt());

      // An iso item whose only file is plain text fails validation, and that file is named in
      // invalidFiles.
      String iso = item("notIso", "iso");
      session = session(iso);
      push(session, "x.txt", "not an iso");
      JsonNode invalid = validate(session);
      assertTrue(invalid.get("hasErrors").asBoolean());
      assertEquals("x.txt", invalid.get("invalidFiles").get(0).get("name").asText());
   }

   @Test
   public void sessionsEndAsTheCodeSays() throws Exception {
      // The type list is expected in this order, ovf before iso.
      assertEquals("[ovf, iso]", ok("com.vmware.content.type", "list", "{}").findValuesAsText("type").toString());
      // Adding a file to an unknown session id is answered with 404 NotFound.
      error(404, "NotFound", FILE, "add", id("none") + ",\"fileSpec\":{\"name\":\"x\",\"sourceType\":\"PUSH\"}}");

      String item = item("s", "iso");
      String session = session(item);
      // a second create on the busy item leaves the first session's lock in place
      error(409, "ResourceBusy", SESSION, "create", "{\"createSpec\":{\"libraryItemId\":\"" + item + "\"}}");
      error(409, "ResourceBusy", SESSION, "create", "{\"createSpec\":{\"libraryItemId\":\"" + item + "\"}}");
      ok(SESSION, "cancel", id(session) + "}");
      assertEquals("CANCELED", ok(SESSION, "get", id(session) + "}").get("state").asText());
      // Once cancelled, a session cannot be moved to failed: fail answers 409.
      error(409, "NotAllowedInCurrentState", SESSION, "fail", id(session) + ",\"clientErrorMessage\":\"x\"}");

      // The cancel freed the item, so a new session can be opened on it.
      session = session(item);
      ok(SESSION, "fail", id(session) + ",\"clientErrorMessage\":\"client broke\"}");
      JsonNode failed = ok(SESSION, "get", id(session) + "}");
      assertEquals("ERROR", failed.get("state").asText());
      // The session's errorMessage keeps the client's text at its end.
      assertTrue(failed.get("errorMessage").get("defaultMessage").asText().endsWith("client broke"));
      ok(SESSION, "delete", id(session) + "}");
      // Deleting an ended session removes it, so get then answers 404.
      error(404, "NotFound", SESSION, "get", id(session) + "}");

      // bytes that do not match the checksum given fail the session
      session = session(item);
      String uri = ok(FILE, "add", id(session) + ",\"fileSpec\":{\"name\":\"a.iso\",\"sourceType\":\"PUSH\","
            + "\"checksumInfo\":{\"algorithm\":\"SHA1\",\"checksum\":\"00\"}}}").get("uploadEndpoint")
            .get("uri").asText();
      // The PUT itself is refused with 400, and the session reaches ERROR only afterwards, hence
      // the poll.
      assertEquals(400, put(uri, "iso"));
      assertEquals("ERROR", waitFor(SESSION, id(session) + "}", "state", "ERROR"));
   }
}

/*
 * Reuses the server and helpers of UploadJobTest and checks download sessions against one item
 * that holds two files. Methods run in name order (a, b, c), so the check for the expiring session
 * comes last and the session's short lease has the most time to run out. That session is made in
 * start, under a short expiration setting, which is then restored for every other session.
 */
package com.vmware.cl.jobs;

import static com.vmware.cl.jobs.UploadJobTest.error;
import static com.vmware.cl.jobs.UploadJobTest.item;
import static com.vmware.cl.jobs.UploadJobTest.ok;
import static com.vmware.cl.jobs.UploadJobTest.upload;
import static com.vmware.cl.jobs.UploadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer.Reply;

import java.net.URI;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An item's files downloaded through download sessions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadJobTest {
   private static final String SESSION = "com.vmware.content.library.item.downloadSession";
   private static final String FILE = "com.vmware.content.library.item.downloadsession.file";
   private static final String CONFIG = "com.vmware.contentinternal.clsConfigurationService";
   private static final String TIMEOUT = "downloadSession.expiration.timeout.milliseconds";
   private static String item;
   private static String expiring;

   @BeforeClass
   public static void start() throws Exception {
      // Starts the server that the shared helpers and UploadJobTest.server use.
      UploadJobTest.start();
      item = item("d", "iso");
      // "iso content" is 11 bytes, the size checked once a.iso is prepared.
      upload(item, "a.iso", "iso content", "b.txt", "text");
      // a session whose lease is 5 s; the lease checker runs once a minute
      ok(CONFIG, "set", "{\"configName\":\"" + TIMEOUT + "\",\"configValue\":\"5000\"}");
      // Made while the timeout is 5000 ms, so this session gets the short lease.
      expiring = session(item);
      // Back to 300000 ms (5 minutes), so sessions made later do not expire during the tests.
      ok(CONFIG, "set", "{\"configName\":\"" + TIMEOUT + "\",\"configValue\":\"300000\"}");
   }

   @AfterClass
   public static void stop() {
      UploadJobTest.stop();
   }

   private static String session(String item) throws Exception {
      return ok(SESSION, "create", "{\"createSpec\":{\"libraryItemId\":\"" + item + "\"}}").asText();
   }

   private static String id(String session) {
      return "{\"downloadSessionId\":\"" + session + "\"";
   }

   @Test
   public void aDownloadPreparedFile() throws Exception {
      String session = session(item);
      JsonNode files = ok(FILE, "list", id(session) + "}");
      // A TreeSet sorts the names, so the test does not rely on the order the list comes back in.
      assertEquals("[a.iso, b.txt]", new TreeSet<>(files.findValuesAsText("name")).toString());
      assertEquals("[UNPREPARED, UNPREPARED]", files.findValuesAsText("status").toString());
      ok(FILE, "prepare", id(session) + ",\"fileName\":\"a.iso\",\"endpointType\":\"HTTPS\"}");
      String file = id(session) + ",\"fileName\":\"a.iso\"}";
      assertEquals("PREPARED", waitFor(FILE, file, "status", "PREPARED"));
      JsonNode info = ok(FILE, "get", file);
      assertEquals(11, info.get("size").asLong());
      URI uri = URI.create(info.get("downloadEndpoint").get("uri").asText());
      // The download endpoint must point to this test server.
      assertTrue(uri.toString(), uri.toString().startsWith(UploadJobTest.server.url("/")));
      // Only the raw path is passed, since TestServer.get puts its own host and port in front.
      Reply bytes = UploadJobTest.server.get(uri.getRawPath());
      assertEquals(200, bytes.status);
      assertEquals("iso content", bytes.body);

      // A cancelled session can still be read; after delete, reading it gives 404.
      ok(SESSION, "cancel", id(session) + "}");
      assertEquals("CANCELED", ok(SESSION, "get", id(session) + "}").get("state").asText());
      ok(SESSION, "delete", id(session) + "}");
      error(404, "NotFound", SESSION, "get", id(session) + "}");
   }

   @Test
   public void bErrors() throws Exception {
      String session = session(item);
      // A file name the item does not have is refused with 400 InvalidArgument and this message.
      assertEquals("Invalid file argument none for the download session.", error(400,
            "InvalidArgument", FILE, "prepare", id(session) + ",\"fileName\":\"none\",\"endpointType\":\"HTTPS\"}"));
      String unknown = UUID.randomUUID().toString();
      assertEquals("Library item " + unknown + " was not found.", error(404, "NotFound", SESSION,
            "create", "{\"createSpec\":{\"libraryItemId\":\"" + unknown + "\"}}"));
   }

   @Test
   public void cSessionWithoutKeepAliveExpires() throws Exception {
      JsonNode expired = null;
      // Reads once a second for at most 80 s, enough for a checker that runs once a minute, and
      // stops as soon as the state is ERROR.
      for (int i = 0; i < 80 && (expired == null || !"ERROR".equals(expired.get("state").asText())); i++) {
         Thread.sleep(1000);
         expired = ok(SESSION, "get", id(expiring) + "}");
      }
      assertEquals("ERROR", expired.get("state").asText());
      // The expired session's error message says the download failed.
      assertTrue(expired.get("errorMessage").get("defaultMessage").asText()
            .contains("Unable to download files from the library item."));
   }
}

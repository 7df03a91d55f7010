/*
 * Checks over HTTP that API calls sent through one shared TestServer reach the library providers
 * and the VCSP path, and that malformed calls are refused. The server is built once before the
 * tests and stopped once after them. The empty-list assertion therefore holds only while no test
 * in the class creates a library first.
 */
package com.vmware.cl.server;

import static org.junit.Assert.assertEquals;

import com.vmware.cl.TestServer;
import com.vmware.cl.TestServer.Reply;

import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApiFrontEndTest {
   /**
    * Shared by both tests; it is set in start and stopped in stop, so it lives for the whole class
    * run.
    */
   private static TestServer server;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test
   public void callsReachProvidersAndVcsp() throws Exception {
      // With no libraries stored, list gives status 200 and an empty value array.
      Reply list = server.call("com.vmware.content.library", "list", "{}");
      assertEquals(200, list.status);
      assertEquals("{\"value\":[]}", list.body);

      // A fresh random UUID matches no stored library, so the get must fail with not found.
      String unknown = UUID.randomUUID().toString();
      Reply get = server.call("com.vmware.content.library", "get",
            "{\"libraryId\":\"" + unknown + "\"}");
      assertEquals(404, get.status);
      // The error body is JSON: its type names the standard NotFound error, and its first message
      // repeats the id in the default text.
      assertEquals("com.vmware.vapi.std.errors.NotFound", get.json().get("type").asText());
      assertEquals("Library " + unknown + " was not found.",
            get.json().get("messages").get(0).get("defaultMessage").asText());

      // The same unknown id also gives 404 on the VCSP path.
      assertEquals(404, server.get("/vcsp/lib/" + unknown + "/lib.json").status);
   }

   @Test
   public void frontEndRefusesBadCalls() throws Exception {
      // A body that is not valid JSON gives 400, while an unknown operation or an unknown service
      // each give 404.
      assertEquals(400, server.call("com.vmware.content.library", "get", "{bad").status);
      assertEquals(404, server.call("com.vmware.content.library", "nothing", "{}").status);
      assertEquals(404, server.call("com.vmware.content.nothing", "list", "{}").status);
   }
}

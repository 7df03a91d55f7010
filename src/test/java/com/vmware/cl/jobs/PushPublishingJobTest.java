/*
 * Exercises subscriptions of a published library and the pushing of its VM templates to a
 * subscribed library created on this server. library makes a published library on a datastore
 * backing, subscribe asks for a new subscribed library in a given folder, and items maps what the
 * subscriber holds back to the publisher's item ids. subscriptionAndPush follows one subscription
 * from creation through item and library publishes, an update and deletion, checking after each
 * step what the subscriber sees.
 */
package com.vmware.cl.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.cl.TestServer;
import com.vmware.cl.TestServer.Reply;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Subscriptions of a published library and pushing its VM templates to them. */
public class PushPublishingJobTest {
   private static final String SUBS = "com.vmware.content.library.subscriptions";
   private static final String ITEM = "com.vmware.content.library.item";
   private static final String LOCAL = "com.vmware.content.localLibrary";
   private static TestServer server;

   @BeforeClass
   public static void start() throws Exception {
      server = new TestServer();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   /**
    * Published with no authentication on the datastore backing datastore-1.
    */
   private static String library(String name) throws Exception {
      return server.ok(LOCAL, "create", "{\"createSpec\":{\"name\":\"" + name + "\",\"type\":\"LOCAL\","
            + "\"storageBackings\":[{\"type\":\"DATASTORE\",\"datastoreId\":\"datastore-1\"}],"
            + "\"publishInfo\":{\"published\":true,\"authenticationMethod\":\"NONE\"}}}").asText();
   }

   /**
    * Returns the raw Reply so that callers can check failures; the subscribed library is named
    * sub- plus the library id, has automatic sync off and is placed in the given folder and
    * resource pool.
    */
   private static Reply subscribe(String lib, String folder) throws Exception {
      return server.call(SUBS, "create", "{\"library\":\"" + lib + "\",\"spec\":{\"subscribedLibrary\":"
            + "{\"target\":\"CREATE_NEW\",\"newSubscribedLibrary\":{\"name\":\"sub-" + lib + "\","
            + "\"storageBackings\":[{\"type\":\"DATASTORE\",\"datastoreId\":\"datastore-1\"}],"
            + "\"automaticSyncEnabled\":false,\"onDemand\":false},\"location\":\"LOCAL\","
            + "\"placement\":{\"folder\":\"" + folder + "\",\"resourcePool\":\"resgroup-1\"}}}}");
   }

   /**
    * Without a subscriptions list, this publishes the item to all of the library's subscriptions.
    */
   private static void publishItem(String item) throws Exception {
      server.ok(ITEM, "publish", "{\"libraryItemId\":\"" + item + "\",\"forceSyncContent\":false}");
   }

   /** The subscribed library's items: source item id to name. */
   private static Map<String, String> items(String lib) throws Exception {
      Map<String, String> names = new HashMap<>();
      for (JsonNode id : server.ok(ITEM, "list", "{\"libraryId\":\"" + lib + "\"}")) {
         JsonNode item = server.ok(ITEM, "get", "{\"libraryItemId\":\"" + id.asText() + "\"}");
         names.put(item.get("sourceId").asText(), item.get("name").asText());
      }
      return names;
   }

   @Test
   public void subscriptionAndPush() throws Exception {
      String lib = library("pub");
      String a = server.ok(ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib
            + "\",\"name\":\"a\",\"type\":\"vm-template\"}}").asText();
      String b = server.ok(ITEM, "create", "{\"createSpec\":{\"libraryId\":\"" + lib
            + "\",\"name\":\"b\",\"type\":\"vm-template\"}}").asText();
      // group-v1 is a folder the server accepts.
      Reply created = subscribe(lib, "group-v1");
      assertEquals(created.body, 200, created.status);
      String sub = created.json().get("value").asText();
      // A complete body naming the library and the subscription, reused by get and delete.
      String libAndSub = "{\"library\":\"" + lib + "\",\"subscription\":\"" + sub + "\"}";

      JsonNode list = server.ok(SUBS, "list", "{\"library\":\"" + lib + "\"}");
      assertEquals(1, list.size());
      assertEquals(sub, list.get(0).get("subscription").asText());
      JsonNode info = server.ok(SUBS, "get", libAndSub);
      String subLib = info.get("subscribedLibrary").asText();
      assertEquals(list.get(0).get("subscribedLibrary").asText(), subLib);
      assertEquals("LOCAL", info.get("subscribedLibraryLocation").asText());
      assertEquals("group-v1", info.get("subscribedLibraryPlacement").get("folder").asText());
      JsonNode subscribed = server.ok("com.vmware.content.subscribedLibrary", "get", "{\"libraryId\":\"" + subLib + "\"}");
      // The subscribed library records which subscription feeds it.
      assertEquals(sub, subscribed.get("subscriptionInfo").get("sourceInfo").get("subscription").asText());
      Thread.sleep(1000); // the push started by the create ends

      publishItem(a);
      publishItem(b);
      Map<String, String> expected = new HashMap<>();
      expected.put(a, "a");
      expected.put(b, "b");
      // After both publishes, the subscriber holds a and b under their publisher names.
      assertEquals(expected, items(subLib));
      server.ok(ITEM, "update", "{\"libraryItemId\":\"" + a + "\",\"updateSpec\":{\"name\":\"a2\"}}");
      // Publishing to the listed subscription alone carries the rename a2 across.
      server.ok(ITEM, "publish", "{\"libraryItemId\":\"" + a + "\",\"forceSyncContent\":false,"
            + "\"subscriptions\":[{\"subscription\":\"" + sub + "\"}]}");
      assertEquals("a2", items(subLib).get(a));

      // A library publish drops the subscriber's copies of items the publisher no longer offers.
      server.ok(ITEM, "delete", "{\"libraryItemId\":\"" + b + "\"}");
      // The library publish removes b from the subscriber because the publisher no longer has it.
      server.ok(LOCAL, "publish", "{\"libraryId\":\"" + lib + "\"}");
      assertFalse(items(subLib).containsKey(b));

      publishItem(a);
      // an update of the subscriber's vCenter alone is stored and keeps the placement
      server.ok(SUBS, "update", "{\"library\":\"" + lib + "\",\"subscription\":\"" + sub
            + "\",\"spec\":{\"subscribedLibraryVcenter\":{\"hostname\":\"127.0.0.1\"}}}");
      info = server.ok(SUBS, "get", libAndSub);
      assertEquals("127.0.0.1", info.get("subscribedLibraryVcenter").get("hostname").asText());
      assertEquals("group-v1", info.get("subscribedLibraryPlacement").get("folder").asText());
      // Deleting the subscription keeps the subscribed library but clears its source information.
      server.ok(SUBS, "delete", libAndSub);
      assertEquals(0, server.ok(SUBS, "list", "{\"library\":\"" + lib + "\"}").size());
      subscribed = server.ok("com.vmware.content.subscribedLibrary", "get", "{\"libraryId\":\"" + subLib + "\"}");
      assertTrue(subscribed.get("subscriptionInfo").get("sourceInfo").isNull());
      // Once unsubscribed, a rename to a3 followed by item and library publishes no longer reaches
      // the former subscriber, which keeps a2.
      server.ok(ITEM, "update", "{\"libraryItemId\":\"" + a + "\",\"updateSpec\":{\"name\":\"a3\"}}");
      publishItem(a);
      server.ok(LOCAL, "publish", "{\"libraryId\":\"" + lib + "\"}");
      assertEquals("a2", items(subLib).get(a));
   }

   @Test
   public void unknownLibraryOrFolder() throws Exception {
      String unknown = UUID.randomUUID().toString();
      // For an unknown library, the 404 message is found in messages[0].
      Reply reply = subscribe(unknown, "group-v1");
      assertEquals(reply.body, 404, reply.status);
      assertEquals("com.vmware.vapi.std.errors.NotFound", reply.json().get("type").asText());
      assertEquals("Library " + unknown + " was not found.",
            reply.json().get("messages").get(0).get("defaultMessage").asText());

      String lib = library("pub2");
      // An unknown folder, group-v9, also gives 404 and leaves no subscription behind.
      reply = subscribe(lib, "group-v9");
      assertEquals(reply.body, 404, reply.status);
      assertEquals("com.vmware.vapi.std.errors.NotFound", reply.json().get("type").asText());
      assertEquals(0, server.ok(SUBS, "list", "{\"library\":\"" + lib + "\"}").size());
   }
}

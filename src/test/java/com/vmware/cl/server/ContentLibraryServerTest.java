package com.vmware.cl.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

public class ContentLibraryServerTest {

   @Test
   public void serverAnswersHttpUntilStopped() throws Exception {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      System.setProperty("httpServerEndpoint.port", Integer.toString(port));
      System.setProperty("httpServerEndpoint.host", "127.0.0.1");

      ContentLibraryServer server = new ContentLibraryServer();
      server.start();
      try {
         HttpURLConnection connection =
               (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
         assertTrue(connection.getResponseCode() > 0);
      } finally {
         server.stop();
      }

      try (Socket socket = new Socket("127.0.0.1", port)) {
         fail("The port is still open after stop()");
      } catch (IOException expected) {
      }
   }
}

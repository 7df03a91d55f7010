// Stand-in for the absent com.vmware.transfer type LocalTransferService: only the members this project calls.
package com.vmware.transfer;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.lookup.Service;
import com.vmware.vsphere.vcde.vspheremgmt.session.StandInDatastores;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transfer service, run in this process: sessions of named items, each copied from a source
 * to its targets while the bytes are counted and the checksum asked is computed. An item without
 * a source is pushed by the client (PUT or POST) to its transfer URI. An item whose target is the
 * "http:/" endpoint is served (GET) at its transfer URI, read from its source on each request.
 * Any other item is pulled from its source at once. Endpoints are opened by URI scheme (see
 * open/create): file and http(s) sources; file and "text" (kept in memory) targets. Transfer URIs
 * are &lt;this server&gt;/transfer/&lt;session&gt;/&lt;item&gt;, answered by this servlet.
 * Statuses go WAITING, TRANSFERRING, VALIDATING (item, while the checksum is checked), DONE, or
 * ERROR with a TransferError.
 */
public class LocalTransferService extends HttpServlet implements TransferService {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = LoggerFactory.getLogger(LocalTransferService.class);
   private static final String SERVED = "http:/";

   private final transient LookupManager lookupManager;
   private final transient Map<String, Map<String, Item>> sessions = new ConcurrentHashMap<>();
   private final transient ExecutorService workers = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "transfer-worker");
      thread.setDaemon(true);
      return thread;
   });

   public LocalTransferService(LookupManager lookupManager) {
      this.lookupManager = lookupManager;
   }

   @Override
   public String createSession(String clientToken, List<TransferItem> items,
         InvocationConfig invocationConfig) {
      String sessionId = UUID.randomUUID().toString();
      sessions.put(sessionId, Collections.synchronizedMap(new LinkedHashMap<String, Item>()));
      addItems(sessionId, items, invocationConfig);
      logger.debug("created transfer session {} with {} item(s)", sessionId, items.size());
      return sessionId;
   }

   @Override
   public void createSession(String clientToken, List<TransferItem> items,
         AsyncCallback<String> asyncCallback, InvocationConfig invocationConfig) {
      try {
         asyncCallback.onResult(createSession(clientToken, items, invocationConfig));
      } catch (RuntimeException e) {
         asyncCallback.onError(e);
      }
   }

   @Override
   public void addItems(String sessionId, List<TransferItem> items, InvocationConfig invocationConfig) {
      Map<String, Item> session = session(sessionId);
      for (TransferItem spec : items) {
         final Item item = new Item(spec, transferUri(sessionId, spec.getName()));
         session.put(spec.getName(), item);
         if (!item.pushed) {
            workers.submit(() -> {
               if (item.served) {
                  item.prepare();
               } else {
                  item.pump(null);
               }
            });
         }
      }
   }

   @Override
   public TransferItemState getItemState(String sessionId, String itemName) {
      return item(sessionId, itemName).snapshot();
   }

   @Override
   public List<TransferItemState> getItemStates(String sessionId) {
      List<TransferItemState> states = new ArrayList<>();
      Map<String, Item> session = session(sessionId);
      synchronized (session) {
         for (Item item : session.values()) {
            states.add(item.snapshot());
         }
      }
      return states;
   }

   @Override
   public void getItemStates(String sessionId, AsyncCallback<List<TransferItemState>> asyncCallback) {
      try {
         asyncCallback.onResult(getItemStates(sessionId));
      } catch (RuntimeException e) {
         asyncCallback.onError(e);
      }
   }

   @Override
   public void releaseSession(String sessionId, AsyncCallback<Void> asyncCallback) {
      Map<String, Item> session = sessions.remove(sessionId);
      if (session == null) {
         asyncCallback.onError(notFound("transfer session " + sessionId));
      } else {
         synchronized (session) {
            for (Item item : session.values()) {
               item.released = true;
            }
         }
         logger.debug("released transfer session {}", sessionId);
         asyncCallback.onResult(null);
      }
   }

   /** Receives the bytes of a pushed item. */
   @Override
   protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
      Item item = requested(request, response);
      if (item == null) {
         return;
      }
      if (!item.pushed || !item.start()) {
         response.sendError(HttpServletResponse.SC_CONFLICT, "Item " + item.spec.getName()
               + " does not take an upload now");
         return;
      }
      item.pump(request.getInputStream());
      TransferItemState state = item.snapshot();
      if (TransferStatus.ERROR.equals(state.getStatus())) {
         TransferError error = state.getSource().getError();
         response.sendError(HttpServletResponse.SC_BAD_REQUEST,
               String.valueOf(error != null ? error : state.getTargets().get(0).getError()));
      }
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      doPut(request, response);
   }

   /** Serves the bytes of an item whose target is the http:/ endpoint. */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      Item item = requested(request, response);
      if (item == null) {
         return;
      }
      if (!item.served || TransferStatus.ERROR.equals(item.state.getSource().getStatus())) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND, "Item " + item.spec.getName()
               + " is not served");
         return;
      }
      InputStream in;
      try {
         in = open(item.spec.getSource(), item);
      } catch (IOException e) {
         item.fail(e, true);
         response.sendError(HttpServletResponse.SC_NOT_FOUND, e.toString());
         return;
      }
      Long size = item.state.getSource().getSizeInBytes();
      if (size != null) {
         response.setContentLengthLong(size);
      }
      response.setContentType("application/octet-stream");
      item.serve(in, response.getOutputStream());
   }

   private Item requested(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
      int slash = path.indexOf('/');
      Map<String, Item> session = slash < 0 ? null : sessions.get(path.substring(0, slash));
      Item item = session == null ? null : session.get(path.substring(slash + 1));
      if (item == null) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND, "No transfer item at " + path);
      }
      return item;
   }

   private URI transferUri(String sessionId, String itemName) {
      URI base = lookupManager.getVcdeServiceEndPoint(Service.TransferService, false).getUrl();
      try {
         return base.resolve(new URI(null, null, "transfer/" + sessionId + "/" + itemName, null));
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid item name " + itemName, e);
      }
   }

   private Map<String, Item> session(String sessionId) {
      Map<String, Item> session = sessions.get(sessionId);
      if (session == null) {
         throw notFound("transfer session " + sessionId);
      }
      return session;
   }

   private Item item(String sessionId, String itemName) {
      Item item = session(sessionId).get(itemName);
      if (item == null) {
         throw notFound("item " + itemName + " of transfer session " + sessionId);
      }
      return item;
   }

   private static NotFound notFound(String what) {
      NotFound error = new NotFound();
      error.setMessages(Collections.singletonList(new LocalizableMessage(
            "com.vmware.transfer.not_found", "Cannot find " + what, Collections.singletonList(what))));
      return error;
   }

   /** Opens a source for reading; other schemes would be added here. */
   private static InputStream open(TransferEndpoint endpoint, Item item) throws IOException {
      URI uri = endpoint.getUri();
      String scheme = String.valueOf(uri.getScheme()).toLowerCase();
      if (scheme.equals("file") || scheme.equals("ds")) {
         Path path = local(uri);
         item.sourceSize(Files.size(path));
         return Files.newInputStream(path);
      }
      if (scheme.equals("http") || scheme.equals("https")) {
         HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
         if (endpoint.getUserName() != null) {
            String user = endpoint.getUserName() + ":"
                  + (endpoint.getPassword() == null ? "" : new String(endpoint.getPassword()));
            connection.setRequestProperty("Authorization", "Basic "
                  + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
         }
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new FileNotFoundException(uri + ": HTTP " + connection.getResponseCode());
         }
         long length = connection.getContentLengthLong();
         if (length >= 0) {
            item.sourceSize(length);
         }
         return connection.getInputStream();
      }
      throw new IOException("Unsupported source " + uri);
   }

   /** Creates a target for writing; other schemes would be added here. */
   private static OutputStream create(TransferEndpoint endpoint) throws IOException {
      URI uri = endpoint.getUri();
      String scheme = String.valueOf(uri.getScheme()).toLowerCase();
      if (scheme.equals("file") || scheme.equals("ds")) {
         return Files.newOutputStream(local(uri));
      }
      if (scheme.equals("text")) {
         return new ByteArrayOutputStream();
      }
      throw new IOException("Unsupported target " + uri);
   }

   /**
    * The file of a file URI, or of a datastore URL of the stand-in management server. A query (the
    * "?serverId=" of a published file's storage reference) names the server and is not part of it.
    */
   private static Path local(URI uri) {
      return "ds".equalsIgnoreCase(uri.getScheme()) ? StandInDatastores.toLocalPath(uri)
            : Paths.get(uri.getPath());
   }

   private static TransferEndpointState endpointState(String name, URI uri) {
      TransferEndpointState state = new TransferEndpointState();
      state.setName(name);
      state.setUri(uri);
      state.setStatus(TransferStatus.WAITING);
      return state;
   }

   private static TransferEndpointState copy(TransferEndpointState from) {
      TransferEndpointState to = endpointState(from.getName(), from.getUri());
      to.setStatus(from.getStatus());
      to.setError(from.getError());
      to.setBytesTransferred(from.getBytesTransferred());
      to.setSizeInBytes(from.getSizeInBytes());
      to.setStorageUsed(from.getStorageUsed());
      to.setChecksumAlgorithm(from.getChecksumAlgorithm());
      to.setChecksum(from.getChecksum());
      to.setContent(from.getContent());
      return to;
   }

   private static void setAll(List<TransferEndpointState> states, TransferStatus status) {
      for (TransferEndpointState state : states) {
         state.setStatus(status);
      }
   }

   /**
    * One item: its request and its state, changed and copied under the item's lock.
    */
   private static final class Item {
      final TransferItem spec;
      final TransferItemState state = new TransferItemState();
      final boolean served;
      /** No source, or the http:/ endpoint as source: the client pushes the bytes. */
      final boolean pushed;
      /** Set when the session is released: a running copy stops at its next read. */
      volatile boolean released;

      Item(TransferItem spec, URI transferUri) {
         this.spec = spec;
         state.setName(spec.getName());
         state.setType(spec.getType());
         state.setStatus(TransferStatus.WAITING);
         state.setTransferUri(transferUri);
         state.setChecksumAlgorithm(spec.getChecksumAlgorithm());
         TransferEndpoint source = spec.getSource();
         pushed = source == null || SERVED.equals(source.getUri().toString());
         state.setSource(endpointState(spec.getName(), source == null ? transferUri : source.getUri()));
         state.getSource().setSizeInBytes(spec.getSizeInBytes());
         List<TransferEndpointState> targets = new ArrayList<>();
         boolean http = false;
         for (TransferEndpoint target : spec.getTargets()) {
            targets.add(endpointState(spec.getName(), target.getUri()));
            http |= SERVED.equals(target.getUri().toString());
         }
         state.setTargets(targets);
         served = http;
      }

      synchronized TransferItemState snapshot() {
         TransferItemState copy = new TransferItemState();
         copy.setName(state.getName());
         copy.setType(state.getType());
         copy.setStatus(state.getStatus());
         copy.setTransferUri(state.getTransferUri());
         copy.setChecksumAlgorithm(state.getChecksumAlgorithm());
         copy.setChecksum(state.getChecksum());
         copy.setSource(copy(state.getSource()));
         List<TransferEndpointState> targets = new ArrayList<>();
         for (TransferEndpointState target : state.getTargets()) {
            targets.add(copy(target));
         }
         copy.setTargets(targets);
         return copy;
      }

      /** Moves a waiting pushed item to TRANSFERRING; false if it is not waiting. */
      synchronized boolean start() {
         if (!TransferStatus.WAITING.equals(state.getStatus())) {
            return false;
         }
         state.setStatus(TransferStatus.TRANSFERRING);
         return true;
      }

      synchronized void sourceSize(long size) {
         state.getSource().setSizeInBytes(size);
      }

      /** Checks that the source of a served item can be read and learns its size. */
      void prepare() {
         try {
            open(spec.getSource(), this).close();
            synchronized (this) {
               state.getSource().setStatus(TransferStatus.DONE);
            }
         } catch (IOException | RuntimeException e) {
            fail(e, true);
         }
      }

      /** Copies the source (or the pushed bytes) to every target. */
      void pump(InputStream pushed) {
         List<OutputStream> outs = new ArrayList<>();
         synchronized (this) {
            state.setStatus(TransferStatus.TRANSFERRING);
            state.getSource().setStatus(TransferStatus.TRANSFERRING);
         }
         boolean sourceFailed = true;
         try (InputStream in = pushed != null ? pushed : open(spec.getSource(), this)) {
            sourceFailed = false;
            for (TransferEndpoint target : spec.getTargets()) {
               outs.add(create(target));
            }
            synchronized (this) {
               setAll(state.getTargets(), TransferStatus.TRANSFERRING);
            }
            MessageDigest digest = move(in, outs);
            for (OutputStream out : outs) {
               out.close();
            }
            synchronized (this) {
               long bytes = state.getSource().getBytesTransferred();
               state.getSource().setSizeInBytes(bytes);
               for (int i = 0; i < outs.size(); i++) {
                  TransferEndpointState target = state.getTargets().get(i);
                  target.setSizeInBytes(bytes);
                  if (outs.get(i) instanceof ByteArrayOutputStream) {
                     target.setContent(new String(((ByteArrayOutputStream) outs.get(i)).toByteArray(),
                           StandardCharsets.UTF_8));
                  } else {
                     target.setStorageUsed(bytes);
                  }
               }
            }
            if (validate(digest, state.getTargets())) {
               if (Boolean.TRUE.equals(spec.getDeleteSource())
                     && "file".equals(spec.getSource().getUri().getScheme())) {
                  Files.deleteIfExists(Paths.get(spec.getSource().getUri()));
               }
            }
         } catch (IOException | RuntimeException e) {
            for (OutputStream out : outs) {
               try {
                  out.close();
               } catch (IOException ignored) {
                  // the transfer has failed already
               }
            }
            fail(e, sourceFailed);
         }
      }

      /** Serves the source to an HTTP client: the served target counts the bytes. */
      void serve(InputStream in, OutputStream out) throws IOException {
         List<TransferEndpointState> targets = state.getTargets();
         synchronized (this) {
            state.setStatus(TransferStatus.TRANSFERRING);
            setAll(targets, TransferStatus.TRANSFERRING);
            for (TransferEndpointState target : targets) {
               target.setBytesTransferred(0);
            }
         }
         try (InputStream source = in) {
            MessageDigest digest = move(source, Collections.singletonList(out));
            synchronized (this) {
               for (TransferEndpointState target : targets) {
                  target.setSizeInBytes(target.getBytesTransferred());
               }
            }
            validate(digest, targets);
         } catch (IOException | RuntimeException e) {
            fail(e, false);
            throw e;
         }
      }

      private MessageDigest move(InputStream in, List<OutputStream> outs) throws IOException {
         MessageDigest digest = null;
         if (spec.getChecksumAlgorithm() != null) {
            try {
               digest = MessageDigest.getInstance(spec.getChecksumAlgorithm());
            } catch (NoSuchAlgorithmException e) {
               throw new IllegalArgumentException("Unknown checksum algorithm "
                     + spec.getChecksumAlgorithm(), e);
            }
         }
         byte[] buffer = new byte[65536];
         int n;
         while ((n = in.read(buffer)) >= 0) {
            if (released) {
               throw new IOException("The transfer session was released");
            }
            if (digest != null) {
               digest.update(buffer, 0, n);
            }
            for (OutputStream out : outs) {
               out.write(buffer, 0, n);
            }
            synchronized (this) {
               TransferEndpointState source = state.getSource();
               if (!served) {
                  source.setBytesTransferred(source.getBytesTransferred() + n);
               }
               for (TransferEndpointState target : state.getTargets()) {
                  target.setBytesTransferred(target.getBytesTransferred() + n);
               }
            }
         }
         return digest;
      }

      /** Checks the checksum, then ends the item DONE; false (and ERROR) on a mismatch. */
      private boolean validate(MessageDigest digest, List<TransferEndpointState> targets) {
         synchronized (this) {
            state.setStatus(TransferStatus.VALIDATING);
         }
         String checksum = null;
         if (digest != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
               hex.append(String.format("%02x", b));
            }
            checksum = hex.toString();
         }
         synchronized (this) {
            state.setChecksum(checksum);
            for (TransferEndpointState target : targets) {
               target.setChecksumAlgorithm(spec.getChecksumAlgorithm());
               target.setChecksum(checksum);
            }
            String expected = spec.getExpectedChecksum();
            if (expected != null && !expected.equalsIgnoreCase(checksum)) {
               TransferError error = new TransferError();
               error.setKind(TransferError.Kind.CHECKSUM);
               error.setMessage("Checksum mismatch");
               error.setExpectedChecksum(expected);
               error.setActualChecksum(checksum);
               state.setStatus(TransferStatus.ERROR);
               for (TransferEndpointState target : targets) {
                  target.setStatus(TransferStatus.ERROR);
                  target.setError(error);
               }
               return false;
            }
            setAll(targets, TransferStatus.DONE);
            if (!served) {
               state.getSource().setStatus(TransferStatus.DONE);
            }
            state.setStatus(TransferStatus.DONE);
            return true;
         }
      }

      /** Ends the item in ERROR, at its source or at its targets. */
      synchronized void fail(Exception cause, boolean atSource) {
         logger.warn("transfer of {} failed: {}", spec.getName(), cause.toString());
         TransferError error = new TransferError();
         error.setKind(TransferError.Kind.OTHER);
         error.setMessage(cause.getMessage() != null ? cause.getMessage() : cause.toString());
         state.setStatus(TransferStatus.ERROR);
         List<TransferEndpointState> failed =
               atSource ? Collections.singletonList(state.getSource()) : state.getTargets();
         for (TransferEndpointState endpoint : failed) {
            endpoint.setStatus(TransferStatus.ERROR);
            endpoint.setError(error);
         }
      }
   }
}

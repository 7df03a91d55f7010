// Stand-in for the absent com.vmware.vcde.ispublishing.utils type InvQueryServiceUtils: only the members this project calls.
package com.vmware.vcde.ispublishing.utils;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.is.DocumentConfig;
import com.vmware.vapi.is.SerializerFactory;
import com.vmware.vapi.is.XmlOutputHandler;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.ispublishing.ObjectContent;
import com.vmware.vcde.ispublishing.PublishingCallback;
import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Answers inventory queries for one resource from the publishing callback, as a structure or as
 * XML. Failures are API errors: NotFound, InvalidArgument (unknown binding class),
 * InternalServerError (serialisation).
 */
public class InvQueryServiceUtils {
   private static final long RETRY_WINDOW_MS = 30000;
   private static final long RETRY_PAUSE_MS = 1000;
   private final PublishingCallback publishingCallback;

   public InvQueryServiceUtils(PublishingCallback publishingCallback) {
      this.publishingCallback = publishingCallback;
   }

   public List<Structure> handleQuery(String id, String bindingClass) {
      List<Structure> result = new ArrayList<>();
      result.add(getContent(id, bindingClass, null).getStructure());
      return result;
   }

   public String handleQueryXml(String id, Long revision, String bindingClass) {
      return handleQueryXml(id, revision, bindingClass, null, null);
   }

   /**
    * The resource as an inventory XML document; a null revision takes the resource's version, a
    * null server GUID this server's.
    */
   public String handleQueryXml(String id, Long revision, String bindingClass, String serverGuid,
         byte[] opaqueData) {
      ObjectContent content = getContent(id, bindingClass, opaqueData);
      long rev = revision != null ? revision : content.getVersion() != null ? content.getVersion() : 0;
      SerializerFactory factory = new SerializerFactory();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         XmlOutputHandler output = factory.createXmlOutputHandler(out);
         DocumentConfig config = factory.createDocumentConfig(rev,
               serverGuid != null ? serverGuid : IdUtils.getServerGuid());
         factory.createSerializer().serialize(content.getStructure(), output, config);
         return out.toString("UTF-8");
      } catch (XMLStreamException | UnsupportedEncodingException e) {
         throw error(new InternalServerError(), "Cannot serialize " + id + ": " + e.getMessage());
      }
   }

   /** Whether a failed query of the resource should be tried again (pausing before it does). */
   public boolean handleQueryError(String id, long startTime) {
      if (System.currentTimeMillis() - startTime >= RETRY_WINDOW_MS) {
         return false;
      }
      try {
         Thread.sleep(RETRY_PAUSE_MS);
         return true;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   private ObjectContent getContent(String id, String bindingClass, byte[] opaqueData) {
      Class<? extends Structure> type;
      try {
         type = Class.forName(bindingClass).asSubclass(Structure.class);
      } catch (ClassNotFoundException | ClassCastException | NullPointerException e) {
         throw error(new InvalidArgument(), "Unknown binding class " + bindingClass);
      }
      ObjectContent content = publishingCallback.getObjectContent(new VmodlEntityRef(id, type), opaqueData);
      if (content == null || content.getStructure() == null) {
         throw error(new NotFound(), "Resource " + id + " of type " + bindingClass + " not found");
      }
      return content;
   }

   private static Error error(Error error, String text) {
      error.setMessages(new ArrayList<>(Collections.singletonList(new LocalizableMessage(
            "com.vmware.vcde.ispublishing.query_error", text, Collections.<String>emptyList()))));
      return error;
   }
}

/*
 * Answers inventory-service queries in the cloud profile, given an identifier and a binding class
 * name. A private dispatcher picks the library handler for library models, or the item handler for
 * item models and OVF templates. It then fetches a versioned structure by the id parsed as a URI.
 * The structure is returned either as a one-element list or as XML stamped with its version as
 * revision and the server GUID. A missing structure is reported as NotFound through the async
 * context.
 */
package com.vmware.cl.vapi.internal;

import com.vmware.cl.ispublishing.InvSvcTypeHandlerRegistry;
import com.vmware.cl.ispublishing.VersionedStructure;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.ItemModel;
import com.vmware.content.type.ovf.OvfTemplate;
import com.vmware.contentinternal.InvQueryServiceProvider;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.is.DocumentConfig;
import com.vmware.vapi.is.Serializer;
import com.vmware.vapi.is.SerializerFactory;
import com.vmware.vapi.is.XmlOutputHandler;
import com.vmware.vapi.std.errors.NotFound;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("invQueryServiceProvider")
public class CloudInvQueryServiceProvider implements InvQueryServiceProvider {

   @Autowired
   @Qualifier("libraryApiEndpoint")
   private InvSvcTypeHandlerRegistry.InvSvcTypeHandler libraryHandler;

   @Autowired
   @Qualifier("libraryItemApiEndpoint")
   private InvSvcTypeHandlerRegistry.InvSvcTypeHandler libraryItemHandler;

   @Autowired
   private IdUtilityService idUtilityService;

   /**
    * An unknown binding class makes the dispatcher throw, and that exception leaves this method
    * directly instead of going through the async context.
    */
   public void query(String id, String bindingClass, AsyncContext<List<Structure>> asyncContext) {
      VersionedStructure versionedStructure = getStructure(id, bindingClass);
      if (versionedStructure == null) {
         asyncContext.setError(new NotFound());
      } else {
         List<Structure> list = new ArrayList<Structure>();
         list.add(versionedStructure.getStructure());
         asyncContext.setResult(list);
      }
   }

   /**
    * Delegates to query unchanged; this class adds no locking or ordering of its own.
    */
   public void synchronizedQuery(String id, String bindingClass,
          AsyncContext<List<Structure>> asyncContext) {
       query(id, bindingClass, asyncContext);
   }

   /**
    * Binding class names are compared exactly with fully qualified class names, so a simple name
    * such as "LibraryModel" matches no branch and ends in the exception below.
    */
   private VersionedStructure getStructure(String id, String bindingClass) {
      URI uri = URI.create(id);
      if (LibraryModel.class.getName().equals(bindingClass)) {
         return libraryHandler.getVersionedStructure(LibraryModel.class, uri);
      } else if (ItemModel.class.getName().equals(bindingClass)) {
         return libraryItemHandler.getVersionedStructure(ItemModel.class, uri);
      } else if (OvfTemplate.class.getName().equals(bindingClass)) {
         return libraryItemHandler.getVersionedStructure(OvfTemplate.class, uri);
      }
      throw new RuntimeException("Invalid binding class " + bindingClass);
   }

   public void queryXml(String id, String bindingClass, AsyncContext<String> asyncContext) {
      VersionedStructure versionedStructure = getStructure(id, bindingClass);
      if (versionedStructure == null) {
         asyncContext.setError(new NotFound());
      } else {
         asyncContext.setResult(toXml(versionedStructure));
      }
   }

   public void synchronizedQueryXml(String id, String bindingClass, AsyncContext<String> asyncContext) {
      queryXml(id, bindingClass, asyncContext);
   }

   private String toXml(VersionedStructure versionedStructure) {
      SerializerFactory factory = new SerializerFactory();
      Serializer serializer = factory.createSerializer();
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      try {
         XmlOutputHandler output = factory.createXmlOutputHandler(os);
         // A structure without a version is serialized with revision 0.
         long revision =
                 versionedStructure.getVersion() == null ? 0 : versionedStructure.getVersion();
         DocumentConfig docConfig =
                 factory.createDocumentConfig(revision, idUtilityService.getServerGuid());
         serializer.serialize(versionedStructure.getStructure(), output, docConfig);
         // Bytes written by the serializer are decoded with the platform default charset.
         return os.toString();
      } catch (XMLStreamException e) {
         // XML stream failures are rethrown unchecked, so they also reach the caller directly
         // rather than through the async context.
         throw new RuntimeException(e);
      }
   }

}

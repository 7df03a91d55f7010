package com.vmware.cl.vcsp.utils;

import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.vcsp.model.VcspFile;
import com.vmware.content.library.StorageBacking;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Selects the endpoint to use for downloading Vcsp files
 */
@Component
public class VcspEndpointSelector {

   private static final Logger logger = LoggerFactory.getLogger(VcspEndpointSelector.class);
   private static final String STORAGE_URI_SERVER_ID_PARAM = "serverId";
   private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private GlobalConfigPropertiesUtils globalConfigPropertiesUtils;

   /**
    * Only logs the flag. Callers read it again on every use.
    */
   @PostConstruct
   public void init(){
      //Checking for direct sync enablement while initializing
      if(logger.isDebugEnabled()){
         logger.debug("Direct sync enable status: {}", globalConfigPropertiesUtils.isDirectSyncEnabled());
      }
      
   }

   public boolean isDirectSyncEnabled(){
      //Checks for feature state evaluation
      return globalConfigPropertiesUtils.isDirectSyncEnabled();

   }
   /**
    * @param vcspFile
    * @return the appropriate file storage uri for the given file
    */
   public URI selectFileUri(VcspFile vcspFile, StorageBacking.Type libStorageBackingType) {
      // The first sref is the only storage uri considered, and it is null when srefs are missing
      // or empty.
      URI fileStorageUri = (vcspFile.getSrefs() !=null && vcspFile.getSrefs().size() > 0) ? vcspFile.getSrefs().get(0) : null;
      if (isDirectSyncSupported(fileStorageUri, libStorageBackingType)) {
         return vcspFile.getSrefs().get(0);
      } else {
         // Falls back to the first href, which must exist or get(0) throws.
         return vcspFile.getHrefs().get(0);
      }
   }

   /**
    * @return the server id query parameter of the given storage uri, or null if it has none
    */
   private String extractServerId(URI fileStorageUri) {
      // A uri without a query yields no pairs, so the server id is null.
      List<NameValuePair> valuePairs = URLEncodedUtils.parse(fileStorageUri, UTF_8_CHARSET.name());
      for (NameValuePair nvPair : valuePairs) {
         if (STORAGE_URI_SERVER_ID_PARAM.equals(nvPair.getName())) {
            return nvPair.getValue();
         }
      }

      return null;
   }

   /**
    * @return if files on publisher storage should be copied directly from the publisher storage for the given file
    */
   private boolean isDirectSyncSupported(URI fileStorageUri, StorageBacking.Type libStorageBackingType) {
      //Checks for feature state evaluation
      if (!globalConfigPropertiesUtils.isDirectSyncEnabled()) {
         return false;
      }
      if (fileStorageUri == null) {
         return false;
      }

      String publishServerId = extractServerId(fileStorageUri);
      // Direct copy needs a borrowable handle to the publishing server. The id passed here may be
      // null.
      if (vcVimHandleFactory.canBorrow(publishServerId)) {
         String localServerId = idUtilityService.getServerGuid();
         // Server ids are compared without regard to case.
         if (localServerId.equalsIgnoreCase(publishServerId)) {
            // publisher is local
            return true;
         } else if (!"ds".equalsIgnoreCase(fileStorageUri.getScheme())
               || StorageBacking.Type.DATASTORE != libStorageBackingType) {
            // Direct copy across VC only works for files on datastore with datastore backing
            logger.warn("Direct copy across VC only works for files on datastore!");
            // A remote publisher is accepted only when the uri scheme is "ds" and the library is
            // backed by a datastore.
            return false;
         }
         //Publisher is remote and the file is on datastore with datastore backing
         return true;
      }

      return false;
   }

}

// Stand-in for the absent com.vmware.vim.binding.vim type Datastore: only the members this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A datastore: a storage volume with folders and files.
 */
public interface Datastore {
   String getName();

   Summary getSummary();

   Info getInfo();

   Capability getCapability();

   /** The browser that searches this datastore. */
   ManagedObjectReference getBrowser();

   /**
    * Name, type and URL of a datastore.
    */
   class Summary {
      private String name;
      private String type;
      private String url;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }

   /**
    * Details of a datastore.
    */
   class Info {
      private String url;

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }

   /**
    * What a datastore supports.
    */
   class Capability {
      private Boolean topLevelDirectoryCreateSupported;

      public Boolean getTopLevelDirectoryCreateSupported() {
         return topLevelDirectoryCreateSupported;
      }

      public void setTopLevelDirectoryCreateSupported(Boolean topLevelDirectoryCreateSupported) {
         this.topLevelDirectoryCreateSupported = topLevelDirectoryCreateSupported;
      }
   }
}

// Stand-in for the absent com.vmware.vim.binding.dataservice.accesscontrol type AuthorizationService: only the members this project calls.
package com.vmware.vim.binding.dataservice.accesscontrol;

import com.vmware.vim.vmomi.core.Future;

import java.net.URI;

/**
 * Answers whether a user, directly or through groups, holds privileges on documents.
 */
public interface AuthorizationService {
   boolean hasPrivileges(URI docUri, String userName, String[] groupNames, String[] privileges);

   /** The callback receives one result per request. */
   void hasPrivilegesBatch(PrivilegeCheckRequest[] requests, String userName, String[] groupNames,
         Future<PrivilegeCheckResult[]> callback);

   /**
    * The privileges asked for on one document.
    */
   class PrivilegeCheckRequest {
      private URI docUri;
      private String[] privileges;

      public URI getDocUri() {
         return docUri;
      }

      public void setDocUri(URI docUri) {
         this.docUri = docUri;
      }

      public String[] getPrivileges() {
         return privileges;
      }

      public void setPrivileges(String[] privileges) {
         this.privileges = privileges;
      }
   }

   /**
    * Whether all privileges asked for on one document are held.
    */
   class PrivilegeCheckResult {
      private URI docUri;
      private boolean docResult;

      public URI getDocUri() {
         return docUri;
      }

      public void setDocUri(URI docUri) {
         this.docUri = docUri;
      }

      public boolean isDocResult() {
         return docResult;
      }

      public void setDocResult(boolean docResult) {
         this.docResult = docResult;
      }
   }
}

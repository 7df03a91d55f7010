// Stand-in for the absent com.vmware.vim.binding.dataservice type QName: only the members this project calls.
package com.vmware.vim.binding.dataservice;

/**
 * A qualified name: namespace URI and local part.
 */
public class QName {
   private String namespaceURI;
   private String localPart;

   public String getNamespaceURI() {
      return namespaceURI;
   }

   public void setNamespaceURI(String namespaceURI) {
      this.namespaceURI = namespaceURI;
   }

   public String getLocalPart() {
      return localPart;
   }

   public void setLocalPart(String localPart) {
      this.localPart = localPart;
   }
}

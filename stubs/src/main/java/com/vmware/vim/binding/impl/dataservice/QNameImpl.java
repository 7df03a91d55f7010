// Stand-in for the absent com.vmware.vim.binding.impl.dataservice type QNameImpl: only the members this project calls.
package com.vmware.vim.binding.impl.dataservice;

import com.vmware.vim.binding.dataservice.QName;

/**
 * A qualified name made from its two parts.
 */
public class QNameImpl extends QName {
   public QNameImpl(String namespaceURI, String localPart) {
      setNamespaceURI(namespaceURI);
      setLocalPart(localPart);
   }
}

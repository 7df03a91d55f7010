// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type RawSvcConnection: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

import java.net.URI;

/**
 * A logged-in connection to one management server.
 */
public interface RawSvcConnection {
   /**
    * Logs in to the management server at the URL. Always fails here: this program reaches no
    * management server.
    */
   static RawSvcConnection connectToVim(String url, String userName, String password) {
      throw new UnsupportedOperationException("No management server can be reached: " + url);
   }

   AboutInfo getAboutinfo();

   URI getUri();

   ServiceInstanceContent getServiceInstanceContent();

   VimServiceInstanceContentAccessor getStubFactory();

   void disconnect();
}

/*
 * Opens a VIM connection to one vCenter with the given credentials and returns its about
 * information. The connection is disconnected in the finally block whether the read succeeds or
 * fails. Errors are logged with the server URL and rethrown unchanged.
 */
package com.vmware.cl.vcenter.utils;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vsphere.vcde.vspheremgmt.session.RawSvcConnection;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class VcUtils {
   private static final Logger logger = LoggerFactory.getLogger(VcUtils.class);

   public AboutInfo getVcInfo(URI serverUrl, String userName, String password) {
      RawSvcConnection svcConnection = null;
      try {
         svcConnection = RawSvcConnection.connectToVim(serverUrl.toString(), userName, password);
         AboutInfo aboutInfo = svcConnection.getAboutinfo();
         return aboutInfo;
      } catch (Exception e) {
         logger.error("error loginig to vcenter: {}", serverUrl, e);
         throw e;
      } finally {
         // Still null when connectToVim itself threw, so there is nothing to disconnect.
         if (svcConnection != null) {
            svcConnection.disconnect();
         }
      }
   }
}

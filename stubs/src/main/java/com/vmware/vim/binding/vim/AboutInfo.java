// Stand-in for the absent com.vmware.vim.binding.vim type AboutInfo: only the members this project calls.
package com.vmware.vim.binding.vim;

/**
 * Identity and version of a management server.
 */
public class AboutInfo {
   private String version;
   private String instanceUuid;

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
}

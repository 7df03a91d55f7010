// Stand-in for the absent com.vmware.vapi.is type DocumentConfig: only the members this project calls.
package com.vmware.vapi.is;

/**
 * Document settings of one serialised structure: its revision and the serving server's guid.
 */
public class DocumentConfig {
   final long revision;
   final String serverGuid;

   DocumentConfig(long revision, String serverGuid) {
      this.revision = revision;
      this.serverGuid = serverGuid;
   }
}

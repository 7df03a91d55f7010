// Stand-in for the absent com.vmware.cdc.provider.transport type RemoteApiProvider: only the members this project calls.
package com.vmware.cdc.provider.transport;

import com.vmware.cdc.provider.ChangeLogRecorder.Change;
import com.vmware.cdc.provider.ChangeLogRecorder.ChangeLog;
import com.vmware.vapi.provider.ApiInterface;

import java.util.List;

/** Exposes a change log as an API interface of the local provider. */
public final class RemoteApiProvider {

   private RemoteApiProvider() {
   }

   public static ApiInterface createVapiFor(ChangeLog log) {
      return new ChangeLogInterface(log);
   }

   /** The API interface over one change log. */
   public static final class ChangeLogInterface implements ApiInterface {
      private final ChangeLog log;

      ChangeLogInterface(ChangeLog log) {
         this.log = log;
      }

      /** The changes after the given sequence number (0 for all kept), oldest first. */
      public List<Change> list(long afterSequence) {
         return log.list(afterSequence);
      }
   }
}

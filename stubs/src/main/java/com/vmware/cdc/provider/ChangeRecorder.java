// Stand-in for the absent com.vmware.cdc.provider type ChangeRecorder: only the members this project calls.
package com.vmware.cdc.provider;

/** Appends resource changes (API id and type name) to a change log. */
public class ChangeRecorder {
   private final ChangeLogRecorder.ChangeLog log;

   ChangeRecorder(ChangeLogRecorder.ChangeLog log) {
      this.log = log;
   }

   public void recordCreate(String vapiId, String typeName) {
      log.append(ChangeLogRecorder.Kind.CREATE, vapiId, typeName);
   }

   public void recordUpdate(String vapiId, String typeName) {
      log.append(ChangeLogRecorder.Kind.UPDATE, vapiId, typeName);
   }

   public void recordDelete(String vapiId, String typeName) {
      log.append(ChangeLogRecorder.Kind.DELETE, vapiId, typeName);
   }
}

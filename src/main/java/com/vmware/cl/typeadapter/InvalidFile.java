/*
 * A serializable bean naming one rejected file and why it was rejected. Both fields start null and
 * are set through the setters; nothing here checks that they are filled.
 */
package com.vmware.cl.typeadapter;

import java.io.Serializable;

/**
 * A file of a library item that its {@link TypeAdapter} found invalid, with the reason.
 */
public class InvalidFile implements Serializable {
   /** Default serial version id. */
   private static final long serialVersionUID = 1L;

   private String fileName;
   private String reason;

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }
}

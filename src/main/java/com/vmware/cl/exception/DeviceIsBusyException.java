/*
 * Exception reporting that a library's NFS mount directory is busy. The library id, mount
 * directory, error code and busy message are kept both in fields and in one readable message. It
 * does not override toVapiError, so it maps to the base Unsupported error.
 */
package com.vmware.cl.exception;

import java.net.URI;

public class DeviceIsBusyException extends ContentLibraryException {

   private static final long serialVersionUID = 1L;

   private URI libraryId;
   private String libraryNfsMountDir;
   private int errorCode;
   private String busyMessage;

   public DeviceIsBusyException(URI libraryId, String libraryNfsMountDir,
         int errorCode, String busyMessage) {
      // A null busyMessage prints as empty quotes in the text, while the field keeps the null.
      super(
            "Device is busy, it may not be available for some operations: " +
                  "libraryId=" + libraryId +
                  ", libraryNfsMountDir='" + libraryNfsMountDir + '\'' +
                  ", errorCode=" + errorCode +
                  ", busyMessage='" + (busyMessage != null ? busyMessage : "") + '\'');
      this.libraryId = libraryId;
      this.libraryNfsMountDir = libraryNfsMountDir;
      this.errorCode = errorCode;
      this.busyMessage = busyMessage;
   }

   public URI getLibraryId() {
      return libraryId;
   }

   public String getLibraryNfsMountDir() {
      return libraryNfsMountDir;
   }

   public int getErrorCode() {
      return errorCode;
   }

   public String getBusyMessage() {
      return busyMessage;
   }

}

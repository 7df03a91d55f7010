// Stand-in for the absent com.vmware.content.library.item.downloadsession type FileTypes: only the members this project calls.
package com.vmware.content.library.item.downloadsession;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** Types of the download session file service. */
public class FileTypes {
   /** Kind of download endpoint. */
   public static final class EndpointType extends ApiEnumeration<EndpointType> {
      /**
       * DIRECT is the only constant in this stub, so valueOf("HTTPS") returns a new instance
       * rather than a predefined one, unlike the vSphere Automation bindings, which also define
       * HTTPS.
       */
      public static final EndpointType DIRECT = new EndpointType("DIRECT");

      private EndpointType(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static EndpointType valueOf(String name) {
         for (EndpointType known : new EndpointType[] {DIRECT}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new EndpointType(name);
      }
   }

   /** A file of a download session. */
   public static class Info implements Structure {
      private String name;
      private Long size;
      private Long bytesTransferred;
      private PrepareStatus status;
      private TransferEndpoint downloadEndpoint;
      private com.vmware.content.library.item.FileTypes.ChecksumInfo checksumInfo;
      private LocalizableMessage errorMessage;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Long getSize() {
         return size;
      }

      public void setSize(Long size) {
         this.size = size;
      }

      public Long getBytesTransferred() {
         return bytesTransferred;
      }

      public void setBytesTransferred(Long bytesTransferred) {
         this.bytesTransferred = bytesTransferred;
      }

      public PrepareStatus getStatus() {
         return status;
      }

      public void setStatus(PrepareStatus status) {
         this.status = status;
      }

      public TransferEndpoint getDownloadEndpoint() {
         return downloadEndpoint;
      }

      public void setDownloadEndpoint(TransferEndpoint downloadEndpoint) {
         this.downloadEndpoint = downloadEndpoint;
      }

      public com.vmware.content.library.item.FileTypes.ChecksumInfo getChecksumInfo() {
         return checksumInfo;
      }

      public void setChecksumInfo(com.vmware.content.library.item.FileTypes.ChecksumInfo checksumInfo) {
         this.checksumInfo = checksumInfo;
      }

      public LocalizableMessage getErrorMessage() {
         return errorMessage;
      }

      public void setErrorMessage(LocalizableMessage errorMessage) {
         this.errorMessage = errorMessage;
      }
   }

   /** Preparation state of a download file. */
   public static final class PrepareStatus extends ApiEnumeration<PrepareStatus> {
      /**
       * The vSphere Automation bindings also define PREPARE_REQUESTED, which is missing here, so
       * valueOf("PREPARE_REQUESTED") returns a new instance that is not one of these constants.
       */
      public static final PrepareStatus UNPREPARED = new PrepareStatus("UNPREPARED");
      public static final PrepareStatus PREPARING = new PrepareStatus("PREPARING");
      public static final PrepareStatus PREPARED = new PrepareStatus("PREPARED");
      public static final PrepareStatus ERROR = new PrepareStatus("ERROR");

      private PrepareStatus(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static PrepareStatus valueOf(String name) {
         for (PrepareStatus known : new PrepareStatus[] {UNPREPARED, PREPARING, PREPARED, ERROR}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new PrepareStatus(name);
      }
   }
}

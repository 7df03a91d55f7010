// Stand-in for the absent com.vmware.content.library.item.updatesession type FileTypes: only the members this project calls.
package com.vmware.content.library.item.updatesession;

import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.TransferStatus;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** Types of the update session file service. */
public class FileTypes {
   /** A file to add to an update session. */
   public static class AddSpec implements Structure {
      /**
       * As with the other structures in this stub, AddSpec keeps Object's identity equals and
       * hashCode rather than the value-based ones the SDK's generated classes have.
       */
      private String name;
      private SourceType sourceType;
      private TransferEndpoint sourceEndpoint;
      private Long size;
      private com.vmware.content.library.item.FileTypes.ChecksumInfo checksumInfo;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public SourceType getSourceType() {
         return sourceType;
      }

      public void setSourceType(SourceType sourceType) {
         this.sourceType = sourceType;
      }

      public TransferEndpoint getSourceEndpoint() {
         return sourceEndpoint;
      }

      public void setSourceEndpoint(TransferEndpoint sourceEndpoint) {
         this.sourceEndpoint = sourceEndpoint;
      }

      public Long getSize() {
         return size;
      }

      public void setSize(Long size) {
         this.size = size;
      }

      public com.vmware.content.library.item.FileTypes.ChecksumInfo getChecksumInfo() {
         return checksumInfo;
      }

      public void setChecksumInfo(com.vmware.content.library.item.FileTypes.ChecksumInfo checksumInfo) {
         this.checksumInfo = checksumInfo;
      }
   }

   /** A file of an update session. */
   public static class Info implements Structure {
      private String name;
      private SourceType sourceType;
      private Long size;
      private com.vmware.content.library.item.FileTypes.ChecksumInfo checksumInfo;
      private TransferEndpoint sourceEndpoint;
      private TransferEndpoint uploadEndpoint;
      private Long bytesTransferred;
      private TransferStatus status;
      private LocalizableMessage errorMessage;
      private Boolean keepInStorage;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public SourceType getSourceType() {
         return sourceType;
      }

      public void setSourceType(SourceType sourceType) {
         this.sourceType = sourceType;
      }

      public Long getSize() {
         return size;
      }

      public void setSize(Long size) {
         this.size = size;
      }

      public com.vmware.content.library.item.FileTypes.ChecksumInfo getChecksumInfo() {
         return checksumInfo;
      }

      public void setChecksumInfo(com.vmware.content.library.item.FileTypes.ChecksumInfo checksumInfo) {
         this.checksumInfo = checksumInfo;
      }

      public TransferEndpoint getSourceEndpoint() {
         return sourceEndpoint;
      }

      public void setSourceEndpoint(TransferEndpoint sourceEndpoint) {
         this.sourceEndpoint = sourceEndpoint;
      }

      public TransferEndpoint getUploadEndpoint() {
         return uploadEndpoint;
      }

      public void setUploadEndpoint(TransferEndpoint uploadEndpoint) {
         this.uploadEndpoint = uploadEndpoint;
      }

      public Long getBytesTransferred() {
         return bytesTransferred;
      }

      public void setBytesTransferred(Long bytesTransferred) {
         this.bytesTransferred = bytesTransferred;
      }

      public TransferStatus getStatus() {
         return status;
      }

      public void setStatus(TransferStatus status) {
         this.status = status;
      }

      public LocalizableMessage getErrorMessage() {
         return errorMessage;
      }

      public void setErrorMessage(LocalizableMessage errorMessage) {
         this.errorMessage = errorMessage;
      }

      public Boolean getKeepInStorage() {
         return keepInStorage;
      }

      public void setKeepInStorage(Boolean keepInStorage) {
         this.keepInStorage = keepInStorage;
      }
   }

   /** Outcome of probing a source endpoint. */
   public static class ProbeResult implements Structure {
      /** Probe outcome. */
      public static final class Status extends ApiEnumeration<Status> {
         /**
          * Unlike the SDK's generated enumerations, this stub gives Status no Values enum or
          * getEnumValue, so callers can only compare against these constants or by name.
          */
         public static final Status SUCCESS = new Status("SUCCESS");
         public static final Status INVALID_URL = new Status("INVALID_URL");
         public static final Status TIMED_OUT = new Status("TIMED_OUT");
         public static final Status HOST_NOT_FOUND = new Status("HOST_NOT_FOUND");
         public static final Status CERTIFICATE_ERROR = new Status("CERTIFICATE_ERROR");
         public static final Status UNKNOWN_ERROR = new Status("UNKNOWN_ERROR");

         private Status(String name) {
            super(name);
         }

         /** The constant of this name, or a new value for an unknown name. */
         @JsonCreator
         public static Status valueOf(String name) {
            for (Status known : new Status[] {SUCCESS, INVALID_URL, TIMED_OUT, HOST_NOT_FOUND,
                  CERTIFICATE_ERROR, UNKNOWN_ERROR}) {
               if (known.name().equals(name)) {
                  return known;
               }
            }
            return new Status(name);
         }
      }

      private Status status;
      private String sslThumbprint;
      private List<LocalizableMessage> errorMessages;

      public Status getStatus() {
         return status;
      }

      public void setStatus(Status status) {
         this.status = status;
      }

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public void setSslThumbprint(String sslThumbprint) {
         this.sslThumbprint = sslThumbprint;
      }

      public List<LocalizableMessage> getErrorMessages() {
         return errorMessages;
      }

      public void setErrorMessages(List<LocalizableMessage> errorMessages) {
         this.errorMessages = errorMessages;
      }
   }

   /** How the content of a file arrives. */
   public static final class SourceType extends ApiEnumeration<SourceType> {
      /**
       * Like Status, SourceType lacks the SDK's Values enum and getEnumValue.
       */
      public static final SourceType NONE = new SourceType("NONE");
      public static final SourceType PUSH = new SourceType("PUSH");
      public static final SourceType PULL = new SourceType("PULL");

      private SourceType(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static SourceType valueOf(String name) {
         for (SourceType known : new SourceType[] {NONE, PUSH, PULL}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new SourceType(name);
      }
   }

   /** An invalid file. */
   public static class ValidationError implements Structure {
      private String name;
      private LocalizableMessage errorMessage;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public LocalizableMessage getErrorMessage() {
         return errorMessage;
      }

      public void setErrorMessage(LocalizableMessage errorMessage) {
         this.errorMessage = errorMessage;
      }
   }

   /** Outcome of validating the files of an update session. */
   public static class ValidationResult implements Structure {
      /**
       * ValidationResult also has no value-based equals, so results with equal contents compare
       * unequal here.
       */
      private Boolean hasErrors;
      private Set<String> missingFiles;
      private List<ValidationError> invalidFiles;

      public Boolean getHasErrors() {
         return hasErrors;
      }

      public void setHasErrors(Boolean hasErrors) {
         this.hasErrors = hasErrors;
      }

      public Set<String> getMissingFiles() {
         return missingFiles;
      }

      public void setMissingFiles(Set<String> missingFiles) {
         this.missingFiles = missingFiles;
      }

      public List<ValidationError> getInvalidFiles() {
         return invalidFiles;
      }

      public void setInvalidFiles(List<ValidationError> invalidFiles) {
         this.invalidFiles = invalidFiles;
      }
   }
}

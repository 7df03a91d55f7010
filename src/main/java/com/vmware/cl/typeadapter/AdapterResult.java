package com.vmware.cl.typeadapter;

import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.vapi.bindings.Structure;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link AdapterResult} wraps the result from processing
 * the files of a library item by the appropriate
 * {@link TypeAdapter}.
 */
public class AdapterResult implements Serializable {
   /** Default serial version id. */
   private static final long serialVersionUID = 1L;

   /**
    * Result representing no missing files, no invalid files, with
    * null metadata.
    */
   public static final AdapterResult EMPTY_RESULT = new AdapterResult();

   static {
      // EMPTY_RESULT is one shared instance. Its setters must never be called, because the change
      // would reach every holder. Its immutable collections throw if anyone adds to them.
      EMPTY_RESULT.setInvalidFiles(Collections.<String,
            InvalidFile>emptyMap());
      // Metadata is null even in the empty result, so callers must null-check getMetadata.
      EMPTY_RESULT.setMetadata(null);
      EMPTY_RESULT.setMissingFiles(Collections.<FileTypes.Info>emptyList());
      EMPTY_RESULT.setOptionalFiles(Collections.<String>emptySet());
      EMPTY_RESULT.setOrphanFiles(Collections.<String>emptyList());
      // updatedFiles is never set here and stays null, unlike the other collections, which are
      // empty.
      EMPTY_RESULT.setAckRequiredWarnings(Collections.<PreviewWarningInfo>emptySet());
   }

   /**
    * None of these fields has a default. On a new AdapterResult every getter returns null until
    * its setter is called.
    */
   private List<FileTypes.Info> missingFiles;
   private Set<String> optionalFiles;
   private Map<String, InvalidFile> invalidFiles;
   private Map<String, FileTypes.Info> updatedFiles;
   private List<String> orphanFiles;
   private Structure metadata;
   private Set<PreviewWarningInfo> userAckRequiredWarnings;

   /**
    * @return the missingFiles
    */
   public List<FileTypes.Info> getMissingFiles() {
      // The getters return the stored reference itself, so any change a caller makes is seen by
      // this result.
      return missingFiles;
   }
   /**
    * @param missingFiles the missingFiles to set
    */
   public void setMissingFiles(List<FileTypes.Info> missingFiles) {
      this.missingFiles = missingFiles;
   }
   /**
    * @return the invalidFiles
    */
   public Map<String, InvalidFile> getInvalidFiles() {
      return invalidFiles;
   }
   /**
    * @param invalidFiles the invalidFiles to set
    */
   public void setInvalidFiles(Map<String, InvalidFile> invalidFiles) {
      this.invalidFiles = invalidFiles;
   }
   /**
    * @return the metadata
    */
   public Structure getMetadata() {
      return metadata;
   }
   /**
    * @param metadata the metadata to set
    */
   public void setMetadata(Structure metadata) {
      this.metadata = metadata;
   }
   /**
    * @return the orphanFiles
    */
   public List<String> getOrphanFiles() {
      return orphanFiles;
   }
   /**
    * @param orphanFiles the orphanFiles to set
    */
   public void setOrphanFiles(List<String> orphanFiles) {
      this.orphanFiles = orphanFiles;
   }

   /**
    * Gets the names of the optional files.
    *
    * @return A {@link Set<String>} representing optional files.
    */
   public Set<String> getOptionalFiles() {
      return optionalFiles;
   }
   /**
    * Sets the optional files.
    * @param optionalFiles the optional files to set.
    */
   public void setOptionalFiles(Set<String> optionalFiles) {
      this.optionalFiles = optionalFiles;
   }
   /**
    * @return A {@link Map<String, Info>} of updated files.
    */
   public Map<String, FileTypes.Info> getUpdatedFiles() {
      return updatedFiles;
   }
   /**
    * Sets all updated files.
    */
   public void setUpdatedFiles(Map<String, FileTypes.Info> updatedFiles) {
      this.updatedFiles = updatedFiles;
   }
   /**
    * @return A {@code Set<PreviewWarningInfo>} of all warnings that require user acknowledgment.
    */
   public Set<PreviewWarningInfo> getAckRequiredWarnings() {
      return userAckRequiredWarnings;
   }
   /**
    * @param userAckRequiredWarnings A {@code Set<PreviewWarningInfo>} of all warnings that require
    *    user acknowledgment.
    */
   public void setAckRequiredWarnings(Set<PreviewWarningInfo> userAckRequiredWarnings) {
      // The field is named userAckRequiredWarnings, but its accessors are getAckRequiredWarnings
      // and setAckRequiredWarnings.
      this.userAckRequiredWarnings = userAckRequiredWarnings;
   }
}

package com.vmware.cl.sessions.update;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link FileVersionSpec} provides fields to indicate file version information.
 * One or more file uris.
 */
public class FileVersionSpec implements Serializable {
   /** Default serial version id. */
   private static final long serialVersionUID = 1L;

   /**
    * Keeps insertion order and accepts duplicates and nulls, because addFile does no checks.
    */
   private List<ManageableFile> fileList = new ArrayList<>();

   /**
    * @param file add the given {@link ManageableFile} to the list.
    */
   public void addFile(ManageableFile file) {
      fileList.add(file);
   }

   /**
    * @return all registered files.
    */
   public List<ManageableFile> getFiles() {
      // This is a read-only view of the live list, so later addFile calls show through it. Writing
      // to it throws UnsupportedOperationException.
      return Collections.unmodifiableList(fileList);
   }

   /**
    * Returns a string representation of this type. The exact details of the
    * representation are unspecified and subject to change, but the following
    * may be regarded as typical:
    * <br>" FileVersionSpec [files=[file1, file2, ...]]".
    *
    *  @return a string representation of this type
    */
   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
              .add("files", fileList)
              .toString();
   }
}

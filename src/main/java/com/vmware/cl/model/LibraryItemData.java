/*
 * Groups an item row, its version row and its file rows into one serializable value, so they can
 * be passed and returned together.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Wrapper class, just a tuple of the models describing a library item.
 */
public class LibraryItemData implements Serializable {

   private static final long serialVersionUID = 1L;

   private List<FileModel> fileModels;
   private LibraryItemModel itemModel;
   private LibraryItemVersionModel versionModel;

   public LibraryItemData() {
   }

   public LibraryItemData(LibraryItemModel itemModel, LibraryItemVersionModel versionModel,
         List<FileModel> fileModels) {
      this.itemModel = itemModel;
      this.versionModel = versionModel;
      this.fileModels = fileModels;
   }

   public List<FileModel> getFileModels() {
      // A null list, as after the no-argument constructor, reads as an immutable empty list.
      // Callers can iterate it without a null check but cannot add to it.
      if (null == fileModels) {
         return Collections.emptyList();
      }
      return fileModels;
   }

   public void setFileModels(List<FileModel> fileModels) {
      this.fileModels = fileModels;
   }

   public LibraryItemModel getItemModel() {
      return itemModel;
   }

   public void setItemModel(LibraryItemModel itemModel) {
      this.itemModel = itemModel;
   }

   public LibraryItemVersionModel getVersionModel() {
      return versionModel;
   }

   public void setVersionModel(LibraryItemVersionModel versionModel) {
      this.versionModel = versionModel;
   }
}

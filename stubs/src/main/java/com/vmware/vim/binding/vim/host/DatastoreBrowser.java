// Stand-in for the absent com.vmware.vim.binding.vim.host type DatastoreBrowser: only the members this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Searches the folders of a datastore. Each search returns a task whose result is a
 * {@link SearchResults} ({@link #search}) or an array of them ({@link #searchSubFolders}).
 */
public interface DatastoreBrowser {
   ManagedObjectReference search(String datastorePath, SearchSpec searchSpec);

   ManagedObjectReference searchSubFolders(String datastorePath, SearchSpec searchSpec);

   /**
    * What to match and which details to return.
    */
   class SearchSpec {
      private FileInfo.Details details;
      private String[] matchPattern;

      public FileInfo.Details getDetails() {
         return details;
      }

      public void setDetails(FileInfo.Details details) {
         this.details = details;
      }

      public String[] getMatchPattern() {
         return matchPattern;
      }

      public void setMatchPattern(String[] matchPattern) {
         this.matchPattern = matchPattern;
      }
   }

   /**
    * The matches found in one folder; no file is null.
    */
   class SearchResults {
      private String folderPath;
      private FileInfo[] file;

      public String getFolderPath() {
         return folderPath;
      }

      public void setFolderPath(String folderPath) {
         this.folderPath = folderPath;
      }

      public FileInfo[] getFile() {
         return file;
      }

      public void setFile(FileInfo[] file) {
         this.file = file;
      }
   }

   /**
    * A file found, by its path relative to the folder.
    */
   class FileInfo {
      private String path;

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      /**
       * Which file details a search returns.
       */
      public static class Details {
         private boolean fileSize;
         private boolean fileType;
         private boolean fileOwner;

         public boolean isFileSize() {
            return fileSize;
         }

         public void setFileSize(boolean fileSize) {
            this.fileSize = fileSize;
         }

         public boolean isFileType() {
            return fileType;
         }

         public void setFileType(boolean fileType) {
            this.fileType = fileType;
         }

         public boolean isFileOwner() {
            return fileOwner;
         }

         public void setFileOwner(boolean fileOwner) {
            this.fileOwner = fileOwner;
         }
      }
   }
}

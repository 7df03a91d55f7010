// Stand-in for the absent com.vmware.vim.binding.impl.vim.host type DatastoreBrowser_Impl: only the members this project calls.
package com.vmware.vim.binding.impl.vim.host;

import com.vmware.vim.binding.vim.host.DatastoreBrowser;

/**
 * Holds the creatable forms of the datastore browser's data types.
 */
public class DatastoreBrowser_Impl {
   /** A new, empty search spec. */
   public static class SearchSpecImpl extends DatastoreBrowser.SearchSpec {
   }

   /** A new, empty file info. */
   public static class FileInfoImpl extends DatastoreBrowser.FileInfo {
      /** New file details, all off. */
      public static class DetailsImpl extends DatastoreBrowser.FileInfo.Details {
      }
   }
}

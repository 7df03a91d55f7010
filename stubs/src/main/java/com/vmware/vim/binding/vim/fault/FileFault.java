// Stand-in for the absent com.vmware.vim.binding.vim.fault type FileFault: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * Base of the faults about a file; names the file.
 */
public class FileFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private String file;

   public String getFile() {
      return file;
   }

   public void setFile(String file) {
      this.file = file;
   }
}

package com.vmware.cl.typeadapter;

import java.io.IOException;

/**
 * A {@link LazyFileWriter} defines an interface to lazily write files.
 * Instead of having the file contents buffered in memory, it can
 * be written directly to disk via this interface in a piecemeal manner.
 */
public interface LazyFileWriter {
   /**
    * Appends array b to the file.
    */
   void write(byte[] b) throws IOException, TypeAdapterException;
}

/*
 * Writes a byte array to one stored file of a library item through the storage service and blocks
 * until that write has finished, turning storage failures into checked exceptions. The storage
 * service, library, item and stored file name are fixed at construction, so each instance always
 * targets the same file. Nothing touches storage until write is called; write starts the
 * asynchronous storage write and then waits on its future.
 */
package com.vmware.cl.typeadapters.impl;

import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.typeadapter.LazyFileWriter;
import com.vmware.cl.typeadapter.TypeAdapterException;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of LazyFileWriter interface based on a storage service.
 *
 */
public class LazyFileWriterImpl implements LazyFileWriter {
    private static final Logger logger = LoggerFactory.getLogger(LazyFileWriterImpl.class);

    private final StorageService storageService;

    private final URI libraryId;

    private final URI libraryItemId;

    private final String uniqueFileName;

    public LazyFileWriterImpl(StorageService storageService, URI libraryId, URI libraryItemId,
            String uniqueFileName) {
        this.storageService = storageService;
        this.libraryId = libraryId;
        this.libraryItemId = libraryItemId;
        this.uniqueFileName = uniqueFileName;
    }

    @Override
    public void write(byte[] bytes) throws IOException, TypeAdapterException {
        logger.debug("Rewriting data to file {} in library item {} of library {}, file size = {}",
                this.uniqueFileName, this.libraryItemId, this.libraryId, bytes.length);

        assert storageService != null;
        Future<Void> writeFuture = null;
        // A missing storage backing is raised before any future exists, so it is reported as a
        // TypeAdapterException rather than as an IOException.
        try {
            writeFuture = storageService.writeFile(libraryId, libraryItemId, bytes, uniqueFileName);
        } catch (StorageBackingNotFoundException ex) {
            throw new TypeAdapterException(ex);
        }

        try {
            // Blocks the calling thread until the storage write completes, so a successful return
            // means the bytes were written.
            writeFuture.get();
        } catch (InterruptedException e) {
            logger.error("write to file {} interrupted", uniqueFileName, e);
            throw new IOException(e);
        } catch (ExecutionException e) {
            // The ExecutionException is only a wrapper, so its cause is what gets logged and
            // carried by the IOException.
            Throwable cause = e.getCause();
            logger.error("write to file {} failed", uniqueFileName, cause);
            throw new IOException(cause);
        }
    }
}

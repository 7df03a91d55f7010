package com.vmware.cl.vcsp.server;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.cl.vcsp.model.VcspLibraryItems;

import java.net.URI;

/**
 * Read side of a VCSP endpoint over libraries and their items, addressed by URI ids. Only
 * generateDownloadLink is asynchronous and returns a future of the link URI; the other calls
 * return their result directly.
 */
public interface VcspServer {

   /**
    * Retrieve {@link VcspLibrary} object with the given id.
    *
    * @param libraryId
    * @return {@link VcspLibrary}
    * @throws VcspException with {@link Errors.INVALID_ID} code if the library is not found or not published
    */
   public VcspLibrary getLibrary(final URI libraryId);

   /**
    *
    * Retrieve {@link VcspLibraryItems} container object with the library's {@link VcspLibraryItem} objects.
    *
    * @param libraryId
    * @return {@link VcspLibraryItems}
    */
   public VcspLibraryItems getItems(final URI libraryId);

   /**
    *
    * Retrieve a {@link VcspLibraryItem} object based on the given parameters.
    *
    * @param libraryId
    * @param libraryItemId
    * @return {@link VcspLibraryItem}
    */
   public VcspLibraryItem getItem(final URI libraryId, final URI libraryItemId);

   /**
    * Generates a download link for a file that belongs to a specific library item.
    *
    * @param libraryId
    * @param libraryItemId
    * @param uniqueName - the file unique name.
    */
   public ListenableFuture<URI> generateDownloadLink(final URI libraryId, final URI libraryItemId,
                                                     final String uniqueName);
}

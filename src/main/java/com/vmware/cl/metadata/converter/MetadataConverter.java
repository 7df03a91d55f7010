package com.vmware.cl.metadata.converter;

import com.vmware.cl.metadata.Metadata;
import com.vmware.contentinternal.library.item.MetadataTypes;

import org.springframework.stereotype.Component;

/**
 * Utility to convert {@link Metadata} to {@link com.vmware.contentinternal.library.MetadataTypes.Info}
 * and {@link com.vmware.contentinternal.library.item.MetadataTypes.Info} and vice versa.
 */
@Component
public class MetadataConverter {

   /**
    * Convert {@link MetadataTypes.Info} to {@link Metadata}.
    *
    * @param info item metadata information
    * @return the converted metadata
    */
   public Metadata convert(MetadataTypes.Info info) {
      // Only key and value are copied. A null info throws NullPointerException.
      Metadata metadata = new Metadata();
      metadata.setKey(info.getKey());
      metadata.setValue(info.getValue());
      return metadata;
   }

   /**
    * Convert {@link com.vmware.contentinternal.library.MetadataTypes.Info} to {@link Metadata}.
    *
    * @param info library metadata information
    * @return the converted metadata
    */
   public Metadata convert(com.vmware.contentinternal.library.MetadataTypes.Info info) {
      // Same key and value copy as the item-level overload, for the library-level Info type.
      Metadata metadata = new Metadata();
      metadata.setKey(info.getKey());
      metadata.setValue(info.getValue());
      return metadata;
   }

   /**
    * Convert {@link Metadata} to {@link MetadataTypes.Info}.
    *
    * @param metadata metadata to convert
    * @return item metadata information
    */
   public MetadataTypes.Info convertToItemMetadata(Metadata metadata) {
      // Produces a new item-level Info holding only key and value. A null metadata throws
      // NullPointerException.
      MetadataTypes.Info info = new MetadataTypes.Info();
      info.setKey(metadata.getKey());
      info.setValue(metadata.getValue());
      return info;
   }

   /**
    * Convert {@link Metadata} to {@link com.vmware.contentinternal.library.MetadataTypes.Info}.
    *
    * @param metadata metadata to convert
    * @return library metadata information
    */
   public com.vmware.contentinternal.library.MetadataTypes.Info convertToLibraryMetadata(Metadata metadata) {
      // The library-level counterpart of convertToItemMetadata. The fully qualified name avoids a
      // clash with the imported item MetadataTypes.
      com.vmware.contentinternal.library.MetadataTypes.Info info
            = new com.vmware.contentinternal.library.MetadataTypes.Info();
      info.setKey(metadata.getKey());
      info.setValue(metadata.getValue());
      return info;
   }
}

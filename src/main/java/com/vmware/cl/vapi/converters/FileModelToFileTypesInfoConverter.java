/*
 * Maps a stored file record to the API file info, copying name, size, version and cache state, and
 * adding checksum details only when the file has a checksum.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.model.FileModel;
import com.vmware.content.library.item.FileTypes;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class FileModelToFileTypesInfoConverter implements Converter<FileModel, FileTypes.Info> {

   @Override
   public FileTypes.Info convert(FileModel source) {
      FileTypes.Info info = new FileTypes.Info();

      info.setName(source.getName());
      info.setSize(source.getSize());
      // The numeric version is exposed as its decimal string, for example 7 becomes "7".
      info.setVersion(Long.toString(source.getVersion()));
      info.setCached(source.isOnDisk());

      // With no checksum the checksum info stays unset. When one exists it is always labelled
      // SHA1, whatever produced it.
      if (source.getChecksum() != null) {
         info.setChecksumInfo(new FileTypes.ChecksumInfo());
         info.getChecksumInfo().setChecksum(source.getChecksum());
         info.getChecksumInfo().setAlgorithm(FileTypes.ChecksumAlgorithm.SHA1);
      }
      return info;
   }
}

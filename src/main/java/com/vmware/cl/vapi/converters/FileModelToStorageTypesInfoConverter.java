/*
 * Maps a stored file record to the API storage info, with the same name, size, version, cache and
 * checksum fields as the plain file info converter. It adds the file's storage locations, its
 * storage policy and, when known, its storage backing.
 */
package com.vmware.cl.vapi.converters;

import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.StorageTypes;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class FileModelToStorageTypesInfoConverter implements Converter<FileModel, StorageTypes.Info> {

   @Override
   public StorageTypes.Info convert(FileModel source) {
      StorageTypes.Info info = new StorageTypes.Info();

      info.setName(source.getName());
      info.setSize(source.getSize());
      info.setVersion(Long.toString(source.getVersion()));
      info.setCached(source.isOnDisk());

      if (source.getChecksum() != null) {
         info.setChecksumInfo(new FileTypes.ChecksumInfo());
         info.getChecksumInfo().setChecksum(source.getChecksum());
         // The checksum algorithm is always reported as SHA1 whenever a checksum is present.
         info.getChecksumInfo().setAlgorithm(FileTypes.ChecksumAlgorithm.SHA1);
      }

      // The URI list is always set and never null. It is empty when the file has no href and
      // otherwise holds exactly that one href.
      List<URI> storageUris = new ArrayList<>();
      if (source.getHref() != null) {
         storageUris.add(source.getHref());
      }
      info.setStorageUris(storageUris);
      info.setStoragePolicyId(source.getStoragePolicy());
      // The backing is only derived when a storage is recorded. Otherwise it stays unset while the
      // policy id is still copied, possibly as null.
      if (source.getStorage() != null) {
         info.setStorageBacking(StorageUtil.toStorageBacking(source.getStorage()));
      }
      return info;
   }
}

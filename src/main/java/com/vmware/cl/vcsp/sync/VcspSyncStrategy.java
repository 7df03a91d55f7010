package com.vmware.cl.vcsp.sync;

import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.vcsp.model.VcspFile;
import com.vmware.cl.vcsp.model.VcspLibraryItem;

import org.springframework.stereotype.Component;

@Component
public class VcspSyncStrategy {

   /**
    * Returns true when the file data must be resynced. A non-null backwardCompatVersion is
    * compared with the etag. Otherwise the generation number is used when the publisher sends one,
    * and the etag parsed as a long is used when it does not.
    */
   public boolean isContentOutdated(VcspFile vcspFile, FileModel fileModel,String backwardCompatVersion) {
      /**
       * For new version metadata, we use generation number to judge whether file data is outdated or not.
       * For old version metadata, we use etag as version to judge whether file data is outdated or not.
       */
      if (backwardCompatVersion == null) {
         // Without a generation number, the etag must be numeric. Long.valueOf throws
         // NumberFormatException otherwise, and nothing here catches it.
         if (vcspFile.getGenerationNum() != null) {
            if(vcspFile.getGenerationNum().equals(fileModel.getGenerationNum())) {
               //Content is already in sync, hence skip resync
               return false;
            }
         } else if (fileModel.getVersion() == Long.valueOf(vcspFile.getEtag()).longValue()){
            //Content is already in sync, hence skip resync
            return false;
         }

      } else if (backwardCompatVersion.equals(vcspFile.getEtag())) {
         //Content is already in sync, hence skip resync
         return false;
      }
      return true;
   }

   /**
    * Returns true when item metadata must be resynced, using the metadata generation number if
    * present and otherwise the numeric item version.
    */
   public boolean isMetadataOutdated(VcspLibraryItem publisherItem,LibraryItemVersionModel versionModel){
      /**
       * For new version metadata, we use generation number to judge whether it is outdated or not.
       * For old version metadata, we use etag as version to judge whether it is outdated or not.
       */
      Long metadataGenerationNum = publisherItem.getMetadataGenerationNum();
      if (metadataGenerationNum != null) {
         // A null local generation number never matches, so it forces a resync.
         if (metadataGenerationNum.equals(versionModel.getMetadataGenerationNum())) {
            //metadata is in sync, skip resync
            return false;
         }
      } else {
         // publisher is old version server, then convert type to long.
         long metadataVersion = Long.valueOf(publisherItem.getVersion());
         // The publisher version is parsed with Long.valueOf and throws NumberFormatException if
         // it is not numeric.
         if (versionModel.getMetadataVersion() == metadataVersion) {
            //metadata is in sync, skip resync
            return false;
         }
      }
      return true;
   }
}

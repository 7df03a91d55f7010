/*
 * A mutable bean that carries what a subscriber receives for one published item, filled through
 * its setters. The id is a plain String, not a URI. The two versions are primitive and read as 0
 * until set, while the size and the generation number are boxed and may be null. The tag list is
 * stored and returned as the same reference, with no copy.
 */
package com.vmware.cl.subscriptions.server;

import java.util.List;

/**
 * The latest version of a published library item, as its subscribers receive it.
 */
public class PublisherLibraryItem {
   private String id;
   private String name;
   private String description;
   private String type;
   /**
    * A null size can mean unknown; that is not the same as a size of 0 bytes.
    */
   private Long size;
   /**
    * A primitive, so an item whose version was never set reports 0 and not null.
    */
   private long contentVersion;
   private long metadataVersion;
   /**
    * Unlike the two versions, this may be null when no generation number was given.
    */
   private Long metadataGenerationNum;
   /**
    * The caller's list itself is kept, so changes made to it later show through getTags.
    */
   private List<PublisherTag> tags;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Long getSize() {
      return size;
   }

   public void setSize(Long size) {
      this.size = size;
   }

   public long getContentVersion() {
      return contentVersion;
   }

   public void setContentVersion(long contentVersion) {
      this.contentVersion = contentVersion;
   }

   public long getMetadataVersion() {
      return metadataVersion;
   }

   public void setMetadataVersion(long metadataVersion) {
      this.metadataVersion = metadataVersion;
   }

   public Long getMetadataGenerationNum() {
      return metadataGenerationNum;
   }

   public void setMetadataGenerationNum(Long metadataGenerationNum) {
      this.metadataGenerationNum = metadataGenerationNum;
   }

   public List<PublisherTag> getTags() {
      return tags;
   }

   public void setTags(List<PublisherTag> tags) {
      this.tags = tags;
   }
}

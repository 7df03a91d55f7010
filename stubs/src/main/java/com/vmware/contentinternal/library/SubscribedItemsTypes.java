// Stand-in for the absent com.vmware.contentinternal.library type SubscribedItemsTypes: only the members this project calls.
package com.vmware.contentinternal.library;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * Types of the SubscribedItems service.
 */
public class SubscribedItemsTypes {
   /**
    * Input of SubscribedItems.create.
    */
   public static class CreateSpec implements Structure {
      /**
       * Like SetSpec and Tag below, this stub spec lacks the equals, hashCode and toString that
       * generated vAPI structures override, so specs with the same field values compare unequal
       * and print without their fields.
       */
      private String clientToken;
      private String subscribedLibrary;
      private String sourceLibraryItem;
      private String name;
      private String description;
      private String type;
      private String metadataVersion;
      private Long metadataGenerationNum;

      public String getClientToken() {
         return clientToken;
      }

      public void setClientToken(String clientToken) {
         this.clientToken = clientToken;
      }

      public String getSubscribedLibrary() {
         return subscribedLibrary;
      }

      public void setSubscribedLibrary(String subscribedLibrary) {
         this.subscribedLibrary = subscribedLibrary;
      }

      public String getSourceLibraryItem() {
         return sourceLibraryItem;
      }

      public void setSourceLibraryItem(String sourceLibraryItem) {
         this.sourceLibraryItem = sourceLibraryItem;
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

      public String getMetadataVersion() {
         return metadataVersion;
      }

      public void setMetadataVersion(String metadataVersion) {
         this.metadataVersion = metadataVersion;
      }

      public Long getMetadataGenerationNum() {
         return metadataGenerationNum;
      }

      public void setMetadataGenerationNum(Long metadataGenerationNum) {
         this.metadataGenerationNum = metadataGenerationNum;
      }
   }

   /**
    * Input of SubscribedItems.set.
    */
   public static class SetSpec implements Structure {
      private String name;
      private String description;
      private String type;
      private String contentVersion;
      private String metadataVersion;
      private Long metadataGenerationNum;
      private String targetVmTemplate;
      private List<MetadataTypes.Info> metadata;
      private List<Tag> tags;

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

      public String getContentVersion() {
         return contentVersion;
      }

      public void setContentVersion(String contentVersion) {
         this.contentVersion = contentVersion;
      }

      public String getMetadataVersion() {
         return metadataVersion;
      }

      public void setMetadataVersion(String metadataVersion) {
         this.metadataVersion = metadataVersion;
      }

      public Long getMetadataGenerationNum() {
         return metadataGenerationNum;
      }

      public void setMetadataGenerationNum(Long metadataGenerationNum) {
         this.metadataGenerationNum = metadataGenerationNum;
      }

      public String getTargetVmTemplate() {
         return targetVmTemplate;
      }

      public void setTargetVmTemplate(String targetVmTemplate) {
         this.targetVmTemplate = targetVmTemplate;
      }

      public List<MetadataTypes.Info> getMetadata() {
         return metadata;
      }

      public void setMetadata(List<MetadataTypes.Info> metadata) {
         this.metadata = metadata;
      }

      public List<Tag> getTags() {
         return tags;
      }

      public void setTags(List<Tag> tags) {
         this.tags = tags;
      }
   }

   /**
    * A tag of a subscribed item.
    */
   public static class Tag implements Structure {
      private String key;
      private String value;
      private Domain domain;

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }

      public Domain getDomain() {
         return domain;
      }

      public void setDomain(Domain domain) {
         this.domain = domain;
      }
   }

   /**
    * Domain of a tag.
    */
   public static final class Domain extends ApiEnumeration<Domain> {
      public static final Domain GENERAL = new Domain("GENERAL");
      public static final Domain SYSTEM = new Domain("SYSTEM");
      private static final Domain[] CONSTANTS = { GENERAL, SYSTEM };

      private Domain(String name) {
         super(name);
      }

      /** The known constant of this name, else a new instance carrying the name. */
      @JsonCreator
      public static Domain valueOf(String name) {
         for (Domain c : CONSTANTS) {
            if (c.name().equals(name)) {
               return c;
            }
         }
         return new Domain(name);
      }

      private Object readResolve() {
         return valueOf(name());
      }
   }
}

package com.vmware.cl.sessions.update;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link ItemVersionSpec} provides fields to indicate Item-level version information.
 */
public class ItemVersionSpec implements Serializable {
   /** Default serial version id. */
   private static final long serialVersionUID = 1L;

   private String changeMessage;
   private String itemDescription;
   private String itemVersion;
   /**
    * A HashMap has no fixed order, so metadata may print in a different order each time. Null keys
    * and values are accepted.
    */
   private Map<String, String> itemMetadata = new HashMap<String, String>();

   /**
    * The text fields start out null and the metadata starts out empty. Callers must null-check the
    * getters.
    */
   public ItemVersionSpec() {}

   public ItemVersionSpec(String changeMessage) {
      setChangeMessage(changeMessage);
   }
   /**
    * @return the changeMessage
    */
   public String getChangeMessage() {
      return changeMessage;
   }

   /**
    * @param message the changeMessage to set
    */
   public void setChangeMessage(String message) {
      this.changeMessage = message;
   }

   /**
    * @return the itemDescription
    */
   public String getItemDescription() {
      return itemDescription;
   }

   /**
    * @param itemDescription the itemDescription to set
    */
   public void setItemDescription(String itemDescription) {
      this.itemDescription = itemDescription;
   }

   /**
    * @return the itemVersion
    */
   public String getItemVersion() {
      return itemVersion;
   }

   /**
    * @param itemVersion the itemVersion to set
    */
   public void setItemVersion(String itemVersion) {
      this.itemVersion = itemVersion;
   }

   /**
    * A repeated key replaces the earlier value without any warning.
    */
   public void addItemMetadata(String key, String value) {
      itemMetadata.put(key, value);
   }

   public Map<String, String> getItemMetadata() {
      // This is a read-only view of the live map. Entries added later appear in it, and writing to
      // it throws UnsupportedOperationException.
      return Collections.unmodifiableMap(itemMetadata);
   }

   /**
    * Returns a string representation of this type. The exact details of the
    * representation are unspecified and subject to change, but the following
    * may be regarded as typical:
    * <br>" ItemVersionSpec [message=changeMessage, itemDescription=itemDesc, itemVersion=version,
    *           itemMetadata=metadata]".
    *
    *  @return a string representation of this type
    */
   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
            .add("message", changeMessage)
            .add("itemDescription", itemDescription)
            .add("itemVersion", itemVersion)
            .add("itemMetadata", itemMetadata)
            .toString();
   }
}

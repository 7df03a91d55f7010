/*
 * Holds the iterable of published library items that a library listing returns, exposed through a
 * getter and setter.
 */
package com.vmware.cl.subscriptions.server;

public class PublisherLibraryItems {
   private Iterable<PublisherLibraryItem> items;

   public PublisherLibraryItems(Iterable<PublisherLibraryItem> items) {
      this.items = items;
   }

   public Iterable<PublisherLibraryItem> getItems() {
      return items;
   }

   public void setItems(Iterable<PublisherLibraryItem> items) {
      this.items = items;
   }
}

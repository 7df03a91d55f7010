/*
 * Keeps tags in memory as a key-to-value map for each library item, and it is active only under
 * the "cls-cloud" profile. Every method is synchronized on the instance, so reads and writes on
 * the shared map never interleave. Setting a single tag adds or overwrites one key, while setting
 * a list replaces all of the item's tags. Removing the last key drops the item's entry entirely.
 */
package com.vmware.cl.tagging;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service("taggingService")
@Profile("cls-cloud")
public class InMemoryTaggingServiceImpl implements TaggingService {
   private static final Logger logger = LoggerFactory.getLogger(InMemoryTaggingServiceImpl.class);
   /**
    * Maps each item URI to its tags, with keys unique per item, so setting an existing key
    * overwrites its value.
    */
   private Map<URI, Map<String, String>> libraryTags;

   public InMemoryTaggingServiceImpl() {
      libraryTags = new HashMap<>();
      logger.debug("Cloud Tagging Service initialized");
   }

   @Override
   public synchronized String get( URI libraryItemId, String key ) {
      Map<String, String> tagList = libraryTags.get(libraryItemId);
      if (tagList != null) {
         for (Map.Entry<String, String> tagEntry : tagList.entrySet()) {
            if (tagEntry.getKey().equals(key)) {
               logger.trace("found value={}, key={}, libraryItemId={}", tagEntry.getValue(), tagEntry.getKey(),
                  libraryItemId);
               return tagEntry.getValue();
            }
         }
      }

      logger.trace("no tags found for library item {}", libraryItemId);
      return null;
   }

   @Override
   public synchronized void set( URI libraryItemId, Tag tag) {
      // Creates the item's inner map on first use. Putting an existing map back into libraryTags
      // leaves its contents unchanged.
      Map<String, String> taggings = libraryTags.get(libraryItemId);
      if (taggings == null) {
         taggings = new HashMap<>();
      }

      taggings.put(tag.getKey(), tag.getValue());
      libraryTags.put(libraryItemId, taggings);
      logger.debug("setting tag {} for libraryItemId {}", tag, libraryItemId);
   }

   @Override
   public synchronized boolean remove(URI libraryItemId, String key) {
      boolean found = false;

      Map<String, String> tagList = libraryTags.get(libraryItemId);
      if (tagList != null) {
         found = tagList.remove(key) != null;
         if (tagList.isEmpty()) {
            libraryTags.remove(libraryItemId);
            logger.debug("removed key {} for libraryItemId {}", key, libraryItemId);
         }
      }
      return found;
   }

   @Override
   public synchronized void removeAll(URI libraryItemId) {
      libraryTags.remove(libraryItemId);
      logger.debug("removed all tags for libraryItem {}", libraryItemId);
   }

   @Override
   public synchronized void set(URI libraryItemId, List<Tag> tags) {
      libraryTags.remove(libraryItemId);

      Map<String, String> newTagMap = new HashMap<>();
      for (Tag mt : tags) {
         newTagMap.put(mt.getKey(), mt.getValue());
      }
      libraryTags.put(libraryItemId, newTagMap);
      logger.debug("set tag(s) {} for libraryItemId {}", tags, libraryItemId);
   }

   @Override
   public synchronized List<Tag> get( URI libraryItemId ) {
      Map<String, String> tagList = libraryTags.get(libraryItemId);
      if (tagList == null) {
         logger.trace("no tags found for libraryItemId {}", libraryItemId);
         return new ArrayList<>();
      }

      List<Tag> tags = new ArrayList<>();
      for (Map.Entry<String, String> entry : tagList.entrySet()) {
         tags.add(new Tag(entry.getKey(), entry.getValue()));
      }
      logger.trace("returning tags {} for libraryItemId {}", tags, libraryItemId);
      return tags;
   }
}

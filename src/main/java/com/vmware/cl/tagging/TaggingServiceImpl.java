/*
 * Stores key/value tags on content library items as vCenter-style tags: each key is a category
 * name and each value is a tag name under that category, attached to a URI built from the library
 * item id. The public methods build that URI and then call private helpers, most of which borrow a
 * pooled client from invsvcFactory, run tag manager calls and wrap any failure in a
 * RuntimeException. Reads walk the attached tags and resolve each tag's category to recover its
 * key. Writing one key first finds or creates the category, then detaches the item's tags in that
 * category and deletes those that no other object carries, and only then finds or creates the tag
 * and attaches it. When a create call raises AlreadyExistsFault, the code runs the lookup again.
 */
package com.vmware.cl.tagging;

import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Registered as the taggingService bean only when the cls-enterprise Spring profile is active.
 */
@Service(value = "taggingService")
@Profile("cls-enterprise")
public class TaggingServiceImpl implements TaggingService {

   private static final Logger logger = LoggerFactory
         .getLogger(TaggingServiceImpl.class);

   /**
    * Its namespace and local part form the prefix of every tagging URI, and
    * isAssociableWithLibraryItems matches categories against its local part.
    */
   private static final QName CONTENTLIB_ITEM_QNAME = new QNameImpl(
         "urn:vapi", "com.vmware.content.library.Item");
   /**
    * Set as the associable entity types of each category that getOrCreateCategory creates, so
    * those categories accept only library items.
    */
   private static final QName[] ASSOCIATED_ENTITY_TYPES = new QName[] {CONTENTLIB_ITEM_QNAME};

   /**
    * Description given to each tag created by getOrCreateTag.
    */
   private static final String TAG_DESCRIPTION = "Created by Content Library";
   /**
    * Description given to each category created by getOrCreateCategory.
    */
   private static final String CATEGORY_DESCRIPTION = "Created by Content Library";

   /**
    * Each helper takes a client from this pool in try-with-resources, so the client is closed when
    * its block exits, even on an exception.
    */
   @Autowired @Qualifier("invsvcClientPooledAutoCloseFactory")
   private PooledAutoCloseFactory<ProviderClient> invsvcFactory;

   /**
    * Returns the name of the first attached tag whose category name equals key, or null if there
    * is none. A null key never matches, so it returns null. Each attached tag needs separate pool
    * borrows for its stub and its category.
    */
   @Override
   public String get(final URI libraryItemId, final String key) {
      final URI object = getTaggingUri(libraryItemId);
      List<ManagedObjectReference> tagMorefs = getAttachedTags(object);
      for (ManagedObjectReference tagMoref : tagMorefs) {
         com.vmware.vim.binding.dataservice.tagging.Tag tag =
               createTagStub(tagMoref);
         // The tag name is the value and its category's name is the key.
         final String value = tag.getInfo().getName();
         final ManagedObjectReference categoryMoref = tag.getCategory();
         final Category category = getCategory(categoryMoref);
         final String tagKey = category.getInfo().getName();
         if (tagKey.equals(key)) {
            return value;
         }
      }
      return null;
   }

   /**
    * Passes the tag's key and value to the private set, which replaces any tag already attached
    * under the same category.
    */
   @Override
   public void set(final URI libraryItemId, final Tag tag) {
      logger.debug("adding tag {} to library item {}", tag, libraryItemId);
      final URI libraryItemTaggingUri = getTaggingUri(libraryItemId);
      set(libraryItemTaggingUri, tag.getKey(), tag.getValue());
   }

   /**
    * Returns true once one matching tag is detached and false if none matches. Unlike detachTags,
    * this leaves the detached tag in place even if no other object carries it.
    */
   @Override
   public boolean remove(final URI libraryItemId, final String key) {
      logger.debug("removing key {} from library item {}", key,
            libraryItemId);
      final URI libraryItemTaggingUri = getTaggingUri(libraryItemId);
      // A tag cannot be removed by its key, so loop over the attached tags
      // and match the key against each tag's category name.
      List<ManagedObjectReference> tagMorefs = getAttachedTags(libraryItemTaggingUri);
      for (ManagedObjectReference tagMoref : tagMorefs) {
         com.vmware.vim.binding.dataservice.tagging.Tag tag =
               createTagStub(tagMoref);
         final ManagedObjectReference categoryMoref = tag.getCategory();
         final Category category = getCategory(categoryMoref);
         final String categoryName = category.getInfo().getName();
         if (categoryName.equals(key)) {
            // Only the first tag found under the category is detached.
            detachTag(libraryItemTaggingUri, tagMoref);
            return true;
         }
      }

      return false;
   }

   /**
    * Builds one Tag per attached tag, in the order the tag manager returns them, and returns an
    * empty list when nothing is attached. If several tags of one category are attached, their key
    * appears more than once.
    */
   @Override
   public List<Tag> get(final URI libraryItemId) {
      final URI object = getTaggingUri(libraryItemId);
      List<ManagedObjectReference> tagMorefs = getAttachedTags(object);
      List<Tag> tags = new ArrayList<>();
      for (ManagedObjectReference tagMoref : tagMorefs) {
         com.vmware.vim.binding.dataservice.tagging.Tag vcTag =
               createTagStub(tagMoref);
         final String value = vcTag.getInfo().getName();
         final ManagedObjectReference categoryMoref = vcTag.getCategory();
         final Category category = getCategory(categoryMoref);
         final String key = category.getInfo().getName();
         tags.add(new Tag(key, value));
      }
      return tags;
   }

   /**
    * Tags are only detached; the tags and categories themselves remain.
    */
   @Override
   public void removeAll(final URI libraryItemId) {
      logger.debug("removing all tags from library item {}", libraryItemId);
      final URI libraryItemTaggingUri = getTaggingUri(libraryItemId);
      detachAllTags(libraryItemTaggingUri);
   }

   /**
    * Replaces the item's whole tag set. Duplicate keys keep only the last value, because each
    * private set detaches tags of the same category first: [color=red, color=blue] leaves only
    * blue attached. If a later entry fails, the item keeps only the earlier entries.
    */
   @Override
   public void set(final URI libraryItemId, final List<Tag> tags) {
      logger.debug("adding tag(s) {} to library item {}", tags,
            libraryItemId);
      final URI libraryItemTaggingUri = getTaggingUri(libraryItemId);
      // Detach all tags beforehand so only the given tags remain attached.
      detachAllTags(libraryItemTaggingUri);
      for (Tag tag : tags) {
         set(libraryItemTaggingUri, tag.getKey(), tag.getValue());
      }
   }

   /**
    * Attach (potentially create) a tag named 'tagName' under category
    * 'category' to 'object', replacing tags of the same category.
    *
    * @param object - the tagging URI
    * @param category - the category name
    * @param tagName - the tag name
    */
   private void set(final URI object, final String category,
         final String tagName) {
      // The order matters. The category is resolved first, then old tags of that category are
      // detached and deleted unless another object carries them, and only then is the new tag
      // found or created and attached. If the old tag has the same name as tagName and no other
      // object carries it, it is deleted here and getOrCreateTag creates a fresh one.
      final ManagedObjectReference categoryMoref =
            getOrCreateCategory(category);
      // Checked only when assertions are enabled; getOrCreateCategory can return null when its
      // fallback lookup finds nothing.
      assert (categoryMoref != null);

      detachTags(object, categoryMoref);
      final ManagedObjectReference tagMoref =
            getOrCreateTag(categoryMoref, tagName);
      attachTag(object, tagMoref);
   }

   /**
    * Detach all tags with same category as 'categoryMoref' from 'object'
    * and delete those that no other object carries.
    *
    * @param object
    *           - the tagging URI
    * @param categoryMoref
    *           - the moref of the category
    */
   private void detachTags(final URI object,
         final ManagedObjectReference categoryMoref) {
      // One client serves the whole query, stub, detach and delete sequence.
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();

         final ManagedObjectReference[] tagMorefs = client.getTagManager().queryAttachedTags(object, null);
         if (tagMorefs == null) {
            return;
         }
         final List<ManagedObjectReference> tagsToDelete = new ArrayList<>();
         for (ManagedObjectReference tagMoref : tagMorefs) {
            com.vmware.vim.binding.dataservice.tagging.Tag tag =
                  createTagStub(client, tagMoref);
            final ManagedObjectReference currentCategoryMoref =
                  tag.getCategory();
            // Keeps only tags whose category reference equals the requested one; tags of other
            // categories stay attached.
            if (categoryMoref.equals(currentCategoryMoref)) {
               logger.debug("adding tag {} to the list of tags to delete",
                     tagMoref);
               tagsToDelete.add(tagMoref);
            }
         }

         // When no tag matched, no detach call is made.
         if (!tagsToDelete.isEmpty()) {
            ManagedObjectReference[] tagsToDeleteArray =
                  new ManagedObjectReference[tagsToDelete.size()];
            tagsToDelete.toArray(tagsToDeleteArray);
            // All matching tags are detached in one call before any of them is deleted.
            client.getTagManager().detachTagsFromObject(object,
                  tagsToDeleteArray);

            // Delete the detached tags that no other object carries, so they are not left
            // orphaned.
            for (ManagedObjectReference tag : tagsToDelete) {
               try {
                  // A null result counts as no remaining objects, so a tag still attached
                  // elsewhere is not deleted.
                  if (client.getTagManager().queryAttachedObjects(tag) == null) {
                     createTagStub(client, tag).delete();
                  }
               } catch (ManagedObjectNotFound e) {
                  // A tag that has already vanished is skipped, so the loop continues with the
                  // remaining tags.
                  logger.debug("Tag {} doesn't exist", tag);
               }
            }
         }
      } catch (Exception e) {
         // Wraps every exception, including unchecked ones, so callers always receive a
         // RuntimeException whose cause is the original.
         throw new RuntimeException(e);
      }
   }

   /**
    * Builds a Category stub for categoryMoref from a borrowed client; callers read its info or
    * create tags through the stub.
    */
   private Category getCategory(final ManagedObjectReference categoryMoref) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();
         return createTagCategoryStub(client, categoryMoref);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Turns a null result into an immutable empty list; otherwise returns a fixed-size list backed
    * by the array.
    */
   private List<ManagedObjectReference> getAttachedTags(final URI object) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();
         final ManagedObjectReference[] tagMorefs = client.getTagManager().queryAttachedTags(object, null);
         if (tagMorefs == null) {
            return Collections.emptyList();
         }
         return Arrays.asList(tagMorefs);
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Find a tag named 'tagName' under category 'categoryMoref'
    *
    * @param tagName
    * @param categoryMoref
    * @return the moref of the queried tag, or null if not found
    */
   private ManagedObjectReference findTagByName(final String tagName,
         final ManagedObjectReference categoryMoref) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();

         final ManagedObjectReference[] tags =
               client.getTagManager().queryTagsByCategory(categoryMoref);
         if (tags == null) {
            return null;
         }
         for (ManagedObjectReference tag : tags) {
            // A null tagName throws NullPointerException here, which the catch below wraps in a
            // RuntimeException.
            if (tagName.equals(
                  createTagStub(client, tag).getInfo().getName())) {
               return tag;
            }
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }

      return null;
   }

   /**
    * Find or create the tag named 'tagName' under category 'categoryMoref'
    *
    * @param categoryMoref
    * @param tagName
    * @return the moref of the existing or created tag
    */
   private ManagedObjectReference getOrCreateTag(
         final ManagedObjectReference categoryMoref, final String tagName) {
      ManagedObjectReference tagMoref = findTagByName(tagName,
            categoryMoref);
      if (tagMoref != null) {
         return tagMoref;
      }

      logger.debug("creating tag {} associated with category {}", tagName,
            categoryMoref);
      TagInfo tagInfo = new TagInfoImpl();
      tagInfo.setName(tagName);
      tagInfo.setDescription(TAG_DESCRIPTION);
      try {
         // The tag is created through the category stub, which places it under that category.
         final ManagedObjectReference tagMoref2 =
               getCategory(categoryMoref).createTag(tagInfo);
         logger.debug("created new tag {} with name {} under category {}",
               tagMoref2, tagName, categoryMoref);
         return tagMoref2;
      } catch (AlreadyExistsFault e) {
         // Re-run the lookup to take new "adds" into account.
         logger.debug("tag {} already exist, re-running the lookup", tagName);
         return findTagByName(tagName, categoryMoref);
      }
   }


   /**
    * Scans every category for an exact name match. A match that cannot hold library items throws
    * rather than being skipped, so such a name can neither be used nor shadowed by a new category.
    * The throw is caught below and wrapped again, so callers get a RuntimeException whose cause
    * carries the reserved message.
    */
   private ManagedObjectReference findCategoryByName(
         final String categoryName) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();
         final ManagedObjectReference[] categoryMorefs = client
               .getTagManager().enumerateCategories(null);
         if (categoryMorefs == null) {
            return null;
         }
         for (ManagedObjectReference categoryMoref : categoryMorefs) {
            // getCategory borrows a second pooled client while this one is still held.
            final Category category = getCategory(categoryMoref);
            CategoryInfo categoryInfo = category.getInfo();
            if (categoryName.equals(categoryInfo.getName())) {
               if (isAssociableWithLibraryItems(categoryInfo)) {
                  return categoryMoref;
               } else {
                  logger.error("category {} cannot be associated with "
                        + "library items (entities : {})", categoryName,
                        categoryInfo.getAssociableEntityType());
                  throw new RuntimeException("Category " + categoryName
                        + " is reserved and can't be used");
               }
            }
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      return null;
   }

   /**
    * Only local parts are compared, so a type with any namespace whose local part is
    * com.vmware.content.library.Item passes; an empty array passes nothing.
    */
   private boolean isAssociableWithLibraryItems(CategoryInfo categoryInfo) {
      QName[] associableTypes = categoryInfo.getAssociableEntityType();
      // A null list allows all entity types
      if (associableTypes == null) {
         return true;
      }
      for (QName type : associableTypes) {
         // The loop returns true on the first matching type; the remaining types are not checked.
         if (CONTENTLIB_ITEM_QNAME.getLocalPart().equals(
               type.getLocalPart())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Find or create the category named 'categoryName'
    *
    * @param categoryName
    * @return the moref of the existing or created category
    */
   private ManagedObjectReference getOrCreateCategory(
         final String categoryName) {
      final ManagedObjectReference categoryMoref =
            findCategoryByName(categoryName);
      if (categoryMoref != null) {
         return categoryMoref;
      }

      logger.debug("creating tagging category {}", categoryName);

      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();

         CategoryInfo catInfo = new CategoryInfoImpl();
         // Categories created here use single cardinality.
         catInfo.setCardinality(CategoryInfo.Cardinality.single);
         catInfo.setName(categoryName);
         catInfo.setAssociableEntityType(ASSOCIATED_ENTITY_TYPES);
         catInfo.setDescription(CATEGORY_DESCRIPTION);
         try {
            final ManagedObjectReference createdCategoryMoref =
                  client.getTagManager().createCategory(catInfo, null);
            logger.debug("created new category {} with name {}",
                  createdCategoryMoref, categoryName);
            return createdCategoryMoref;
         } catch (AlreadyExistsFault e) {
            // Re-run the lookup to take new "adds" into account.
            logger.debug("category {} already exist, redoing the lookup",
                  categoryName);
            // This lookup can also return null, or throw when the competing category cannot hold
            // library items; that exception is wrapped again by the outer catch.
            return findCategoryByName(categoryName);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Attach tag 'tagMoref' to the managed object 'object'
    *
    * @param object
    *           - the tagging URI
    * @param tagMoref
    *           - the moref of the tag to attach
    */
   private void attachTag(final URI object,
         final ManagedObjectReference tagMoref) {
      // Wraps tagMoref in a one-element array, because the tag manager attaches an array of tags.
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();
         final ManagedObjectReference[] tagMorefs = new ManagedObjectReference[1];
         tagMorefs[0] = tagMoref;
         client.getTagManager().attachTagsToObject(object, tagMorefs);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Only detaches tagMoref; the tag itself is never deleted here.
    */
   private void detachTag(final URI object,
         final ManagedObjectReference tagMoref) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();
         final ManagedObjectReference[] tagMorefs = new ManagedObjectReference[1];
         tagMorefs[0] = tagMoref;
         client.getTagManager().detachTagsFromObject(object, tagMorefs);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Detach every tags from 'object'
    *
    * @param object
    *           - the tagging URI
    */
   private void detachAllTags(final URI object) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();
         final ManagedObjectReference[] tagMorefs = client.getTagManager()
               .queryAttachedTags(object, null);
         // A null result means nothing is attached, so no detach call is made.
         if (tagMorefs != null) {
            client.getTagManager().detachTagsFromObject(object, tagMorefs);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Only the client's VMOMI side is used to build the stub.
    */
   private com.vmware.vim.binding.dataservice.tagging.Category createTagCategoryStub(
         Client queryClient, ManagedObjectReference moRef) {
      // Create a category stub using the query client.
      return queryClient.getVmomiClient().createStub(
            com.vmware.vim.binding.dataservice.tagging.Category.class, moRef);
   }

   /**
    * Borrows a client just to build the stub, for callers that do not already hold one.
    */
   private com.vmware.vim.binding.dataservice.tagging.Tag createTagStub(
         ManagedObjectReference tagMoref) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledClient =
                   invsvcFactory.getAutoCloseable()) {
         Client client = pooledClient.getClient();
         return createTagStub(client, tagMoref);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private com.vmware.vim.binding.dataservice.tagging.Tag createTagStub(
         Client queryClient, ManagedObjectReference moRef) {
      // Create a tag stub using the query client.
      return queryClient.getVmomiClient().createStub(
            com.vmware.vim.binding.dataservice.tagging.Tag.class, moRef);
   }

   /**
    * With libraryItemId abc this yields urn:vapi:com.vmware.content.library.Item:abc; URI.create
    * throws IllegalArgumentException if the combined string is not a valid URI.
    */
   private URI getTaggingUri(final URI libraryItemId) {
      return URI.create(CONTENTLIB_ITEM_QNAME.getNamespaceURI() + ":" +
            CONTENTLIB_ITEM_QNAME.getLocalPart() + ":" +
            libraryItemId);
   }
}

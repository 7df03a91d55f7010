// Stand-in for the absent com.vmware.vim.binding.dataservice.tagging type TagManager: only the members this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Keeps tag categories and attaches tags to objects named by URI. Queries answer null for none.
 */
public interface TagManager {
   /** The tags on the object, of the given category only unless it is null. */
   ManagedObjectReference[] queryAttachedTags(URI object, ManagedObjectReference category);

   ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category);

   /** The objects that carry the tag. */
   URI[] queryAttachedObjects(ManagedObjectReference tag);

   /** The categories whose tags may go on the given entity type, or all for null. */
   ManagedObjectReference[] enumerateCategories(QName entityType);

   /** Creates a category; throws AlreadyExistsFault for a taken name. */
   ManagedObjectReference createCategory(CategoryInfo info, ManagedObjectReference parent);

   void attachTagsToObject(URI object, ManagedObjectReference[] tags);

   void detachTagsFromObject(URI object, ManagedObjectReference[] tags);
}

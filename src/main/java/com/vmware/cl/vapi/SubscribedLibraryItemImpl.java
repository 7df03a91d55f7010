/*
 * Serves sync and evict for single items, validating the item id and then handing
 * ContentLibraryActivityTemplate an activity that carries the id parsed as a URI. Sync also loads
 * the item and checks that its type supports sync before starting. Evict runs after the id checks
 * alone, without looking the item up.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.SyncLibraryItemActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.storage.activities.EvictLibraryItemContentActivity;
import com.vmware.cl.validators.ItemTypeValidator;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.SubscribedItemProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("subscribedLibraryItemApiEndpoint")
public class SubscribedLibraryItemImpl implements SubscribedItemProvider {

   @Autowired
   ContentLibraryActivityTemplate clActivityTemplate;
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private ItemTypeValidator itemTypeValidator;

   @Override
   public void evict(String libraryItemId, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      // validateID runs before URI.create; URI.create throws IllegalArgumentException for a string
      // that is not valid URI syntax.
      EvictLibraryItemContentActivity evictActivity = new EvictLibraryItemContentActivity(URI.create(libraryItemId));
      clActivityTemplate.run(asyncContext, evictActivity);
   }

   @Override
   public void sync(String libraryItemId, boolean forceSyncContent, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      // The boolean is validated, then the item must exist and its type must allow sync;
      // forceSyncContent is passed unchanged to the activity.
      primitiveTypeValidator.validate(forceSyncContent);
      LibraryItemModel itemModel = libraryItemValidator.checkLibraryItemExists(libraryItemId);
      itemTypeValidator.checkSyncIsSupported(itemModel);
      SyncLibraryItemActivity syncLibraryItemActivity =
            new SyncLibraryItemActivity(URI.create(libraryItemId), forceSyncContent);
      clActivityTemplate.run(asyncContext, syncLibraryItemActivity);
   }
}

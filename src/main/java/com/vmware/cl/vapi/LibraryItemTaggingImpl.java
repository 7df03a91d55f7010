/*
 * Serves the tagging API for a single library item: reads go straight to TaggingService, while
 * writes are wrapped in activities and run by ContentLibraryActivityTemplate. Every method first
 * requires the item id, reporting a missing one as NotFound, and checks it against the library
 * item id type before URI.create parses it. get and list complete the AsyncContext themselves,
 * while create and delete hand it to the template and set no result here.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.RemoveLibraryItemTagActivity;
import com.vmware.cl.activities.SetLibraryItemTagActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.tagging.Tag;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.item.TaggingProvider;
import com.vmware.content.library.item.TaggingTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API provider for managing tags associated with the library item's metadata.
 */
@Service("libraryItemTaggingApiEndpoint")
public class LibraryItemTaggingImpl implements TaggingProvider {

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;
   @Autowired
   private TaggingService taggingService;
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Override
   public void get(String libraryItemId, String key, AsyncContext<String> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      primitiveTypeValidator.validateRequired(key, "key");
      primitiveTypeValidator.validate(key);
      // URI.create throws IllegalArgumentException for a string that isn't a valid URI, which is
      // why the id checks come first; the service's answer for the key is returned unchanged.
      asyncContext.setResult(taggingService.get(URI.create(libraryItemId), key));
   }

   /**
    * Copies only key and value from the domain Tag into a new API Info; list calls it once per
    * tag.
    */
   private TaggingTypes.Info toVapiTagInfo(Tag tag) {
      TaggingTypes.Info tagInfo = new TaggingTypes.Info();
      tagInfo.setKey(tag.getKey());
      tagInfo.setValue(tag.getValue());
      return tagInfo;
   }

   @Override
   public void create(String libraryItemId, String key, String value, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      primitiveTypeValidator.validateRequired(key, "key");
      primitiveTypeValidator.validate(key);
      primitiveTypeValidator.validate(value);

      // The activity carries the parsed item URI, key and value; the template receives the
      // caller's context, and this method sets no result itself.
      SetLibraryItemTagActivity activity = new SetLibraryItemTagActivity(URI.create(libraryItemId), key, value);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(String libraryItemId, String key, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      primitiveTypeValidator.validateRequired(key, "key");
      primitiveTypeValidator.validate(key);
      // Removal is by key alone; the activity carries the parsed item URI and that key and runs
      // through the same template as create.
      RemoveLibraryItemTagActivity activity = new RemoveLibraryItemTagActivity(URI.create(libraryItemId), key);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void list(String libraryItemId, AsyncContext<List<TaggingTypes.Info>> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      // No key is checked here: every tag of the item is fetched and converted in order, so an
      // item the service reports no tags for yields an empty list.
      List<Tag> tags = taggingService.get(URI.create(libraryItemId));
      List<TaggingTypes.Info> result = new ArrayList<>();

      for (Tag tag : tags) {
         result.add(toVapiTagInfo(tag));
      }
      asyncContext.setResult(result);
   }
}

/*
 * Answers file queries for a library item synchronously. After validating the id (and the name for
 * get), it loads the item's latest data from the repository, reports a missing item as NotFound,
 * and converts stored file models to API info objects. The result is set on the async context
 * directly rather than through an activity. get returns the first file whose name matches; list
 * returns every file in stored order.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.vapi.converters.FileModelToFileTypesInfoConverter;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.item.FileProvider;
import com.vmware.content.library.item.FileTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("fileApiEndpoint")
public class FileImpl implements FileProvider {

   @Autowired private FileModelToFileTypesInfoConverter fileModelToFileTypesInfoConverter;
   @Autowired private LibraryItemRepositoryUtil itemRepoUtil;
   @Autowired private PrimitiveTypeValidator primitiveTypeValidator;

   @Override
   public void get(final String libraryItemId, final String name,
         final AsyncContext<FileTypes.Info> asyncContext) {
      // A missing id is reported as NotFound. The id must also carry the library item type before
      // it is parsed as a URI.
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      primitiveTypeValidator.validateRequired(name, "name");
      primitiveTypeValidator.validate(name);

      URI libraryItemUri = URI.create(libraryItemId);
      final LibraryItemData data = itemRepoUtil.getLatestData(libraryItemUri, true);
      if (data == null) {
         throw VapiErrorBuilder.build(NotFound.class,
               MessageKeys.library_item_not_found, libraryItemId);
      }
      // A linear scan using String.equals, so the match is exact and case-sensitive. The loop
      // stops at the first hit, and only the matched file is converted.
      FileTypes.Info targetFile = null;
      for (final FileModel file : data.getFileModels()) {
         if (file.getName().equals(name)) {
            targetFile = fileModelToFileTypesInfoConverter.convert(file);
            break;
         }
      }
      // Still null means no file had that name, for example asking for "disk.vmdk" on an item that
      // holds only "disk-1.vmdk".
      if (targetFile == null) {
         throw VapiErrorBuilder.build(NotFound.class,
               MessageKeys.file_not_found_in_library_item, name);
      }

      asyncContext.setResult(targetFile);
   }

   @Override
   public void list(final String libraryItemId,
         final AsyncContext<List<FileTypes.Info>> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      LibraryItemData data = itemRepoUtil.getLatestData(URI.create(libraryItemId), true);
      if (data == null) {
         throw VapiErrorBuilder.build(NotFound.class,
               MessageKeys.library_item_not_found, libraryItemId);
      }

      // Sized to the file count. An item with no files yields an empty list, not an error.
      final List<FileTypes.Info> fileInfos = new ArrayList<>(data.getFileModels().size());
      for (FileModel file : data.getFileModels()) {
         fileInfos.add(fileModelToFileTypesInfoConverter.convert(file));
      }
      asyncContext.setResult(fileInfos);
   }

}

package com.vmware.cl.tagging;

import java.net.URI;
import java.util.List;

/**
 * Stores link between Tags and LibraryEntitys.
 */
public interface TaggingService {

   /**
    * Fetches the tag with the specified key, if it exists
    *
    * @param libraryItemId The item associated with the tag
    * @param key The tag to retrieve. This should be enough to identify a tag within a LibraryEntity
    * @return The value of the tag if it exists, otherwise null
    */
   String get( URI libraryItemId, String key );

   /**
    * Sets the specified tag for the specified libraryItemId
    *
    * @param libraryItemId The LibraryEntity
    * @param tag The tag to add
    */
   void set( URI libraryItemId, Tag tag );

   /**
    * Removes the specified key/tag from the api
    *
    * @param libraryItemId The id from which this tag belongs
    * @param key The identifier of the tag to remove
    * @return true if the key was successfully removed, otherwise false
    */
   boolean remove( URI libraryItemId, String key );

   /**
    * Removes ALL tags from libraryItemId
    *
    * @param libraryItemId The libraryItemId
    */
   void removeAll( URI libraryItemId );

   /**
    * Removes all existing meta data for libraryItem libraryItemId and sets the map of metadata.
    *
    * @param libraryItemId The libraryItemId
    * @param tags The tags to set
    */
   void set( URI libraryItemId, List<Tag> tags );

   /**
    * Returns ALL tags on LibraryItemId
    *
    * @param libraryItemId The libraryItemId
    * @return A list of tags
    */
   List<Tag> get( URI libraryItemId );
}

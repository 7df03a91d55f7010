/*
 * Adds two lookups to entity metadata: the items that hold a key and value, and one key's metadata
 * for each item.
 */
package com.vmware.cl.metadata;

import java.net.URI;
import java.util.List;
import java.util.Map;

public interface ItemMetadataService extends MetadataService {

   List<URI> listItems(String key, String value);

   Map<URI, Metadata> listByItems(List<URI> itemIds, String key);
}

// Stand-in for the absent com.vmware.vcde.common.services.pools type ResourceModelClient: only the members this project calls.
package com.vmware.vcde.common.services.pools;

import com.vmware.cis.data.ResourceModelTypes;

import java.util.ArrayList;

/**
 * Client of the inventory data service. No inventory data service runs on this machine, so no
 * resource matches any query: the result set is always empty.
 */
public class ResourceModelClient {
   public ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec) {
      ResourceModelTypes.ResultSet resultSet = new ResourceModelTypes.ResultSet();
      resultSet.setItems(new ArrayList<ResourceModelTypes.ResourceItem>());
      return resultSet;
   }
}

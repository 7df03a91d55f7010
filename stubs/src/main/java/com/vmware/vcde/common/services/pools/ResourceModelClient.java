// Stand-in for the absent com.vmware.vcde.common.services.pools type ResourceModelClient: only the members this project calls.
package com.vmware.vcde.common.services.pools;

import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.StandInDatastores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the inventory data service, which is not run here. It answers queries of the
 * resource model "Datastore" from the datastores of the stand-in management server
 * ({@link StandInDatastores}): a row per datastore that meets every criterion of the filter,
 * holding the asked properties in their order. Other resource models have no resources.
 */
public class ResourceModelClient {
   public ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec) {
      List<ResourceModelTypes.ResourceItem> items = new ArrayList<>();
      if (querySpec.getResourceModels().contains("Datastore")) {
         for (ManagedObjectReference moRef : StandInDatastores.all()) {
            Datastore datastore = StandInDatastores.datastore(moRef);
            Map<String, DataValue> properties = new HashMap<>();
            properties.put("Datastore/summary/datastore", reference(moRef));
            properties.put("Datastore/browser", reference(datastore.getBrowser()));
            properties.put("Datastore/name", new StringValue(datastore.getName()));
            properties.put("Datastore/info/url", new StringValue(datastore.getInfo().getUrl()));
            if (matches(properties, querySpec.getFilter())) {
               List<DataValue> values = new ArrayList<>();
               for (String property : querySpec.getProperties()) {
                  values.add(properties.get(property));
               }
               ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
               item.setPropertyValues(values);
               items.add(item);
            }
         }
      }
      ResourceModelTypes.ResultSet resultSet = new ResourceModelTypes.ResultSet();
      resultSet.setItems(items);
      return resultSet;
   }

   /** Whether the properties equal the value of each criterion (EQUAL is the only operator). */
   private static boolean matches(Map<String, DataValue> properties, ResourceModelTypes.Filter filter) {
      if (filter != null && filter.getCriteria() != null) {
         for (ResourceModelTypes.PropertyPredicate criterion : filter.getCriteria()) {
            if (!String.valueOf(criterion.getComparableValue())
                  .equals(String.valueOf(properties.get(criterion.getProperty())))) {
               return false;
            }
         }
      }
      return true;
   }

   /** A managed-object reference as a structure of its type and value. */
   private static StructValue reference(ManagedObjectReference moRef) {
      StructValue reference = new StructValue();
      reference.setField("type", new StringValue(moRef.getType()));
      reference.setField("value", new StringValue(moRef.getValue()));
      return reference;
   }
}

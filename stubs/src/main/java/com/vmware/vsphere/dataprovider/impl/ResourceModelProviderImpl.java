// Stand-in for the absent com.vmware.vsphere.dataprovider.impl type ResourceModelProviderImpl: only the members this project calls.
package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

/**
 * A resource-model provider answering queries from database mappings: per resource model, per
 * property, the Properties that map it ({@link #setHibernateMap}). The queries themselves run
 * through the {@link QueryService}; none is set by default, so queries fail until one is.
 */
public class ResourceModelProviderImpl implements ResourceModelProvider {
   /**
    * Runs a query spec over the mapped database entities.
    */
   public interface QueryService {
      ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec,
            Map<String, Map<String, Properties>> hibernateMap);
   }

   protected QueryService queryService = (querySpec, hibernateMap) -> {
      throw new UnsupportedOperationException("No resource-model query service is set");
   };

   private Map<String, Map<String, Properties>> hibernateMap = new HashMap<>();

   public void setQueryService(QueryService queryService) {
      this.queryService = queryService;
   }

   public void setHibernateMap(Map<String, Map<String, Properties>> hibernateMap) {
      this.hibernateMap = hibernateMap;
   }

   @Override
   public void query(ResourceModelTypes.QuerySpec querySpec,
         Map<String, ResourceModelProvider> allProviders,
         AsyncContext<ResourceModelTypes.ResultSet> asyncContext) {
      asyncContext.setResult(queryService.query(querySpec,
            getHibernateMap(allProviders, querySpec.getResourceModels())));
   }

   /**
    * The mappings of the given models, each taken from the provider serving it (this one when the
    * provider is not of this class). A model without mapping is rejected.
    */
   protected Map<String, Map<String, Properties>> getHibernateMap(
         Map<String, ResourceModelProvider> allProviders, List<String> resourceModels) {
      Map<String, Map<String, Properties>> result = new HashMap<>();
      for (String model : resourceModels) {
         ResourceModelProvider provider = allProviders == null ? null : allProviders.get(model);
         ResourceModelProviderImpl owner = provider instanceof ResourceModelProviderImpl
               ? (ResourceModelProviderImpl) provider : this;
         Map<String, Properties> mapping = owner.hibernateMap.get(model);
         if (mapping == null) {
            throw new IllegalArgumentException("No mapping for resource model " + model);
         }
         result.put(model, mapping);
      }
      return result;
   }

   /**
    * Prefixes each property of the spec, and of its filter, that has no model ("name" rather than
    * "model/name") with the given model and "/".
    */
   protected void addFullyQualifiedNameInQuerySpec(ResourceModelTypes.QuerySpec querySpec,
         String resourceModel) {
      if (querySpec.getProperties() != null) {
         for (ListIterator<String> it = querySpec.getProperties().listIterator(); it.hasNext();) {
            it.set(qualify(it.next(), resourceModel));
         }
      }
      if (querySpec.getFilter() != null && querySpec.getFilter().getCriteria() != null) {
         for (ResourceModelTypes.PropertyPredicate p : querySpec.getFilter().getCriteria()) {
            p.setProperty(qualify(p.getProperty(), resourceModel));
         }
      }
   }

   private static String qualify(String property, String resourceModel) {
      return property == null || property.contains("/") ? property : resourceModel + "/" + property;
   }
}

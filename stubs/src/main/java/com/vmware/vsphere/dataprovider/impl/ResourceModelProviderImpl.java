// Stand-in for the absent com.vmware.vsphere.dataprovider.impl type ResourceModelProviderImpl: only the members this project calls.
package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;

/**
 * A resource-model provider answering queries from database mappings: per resource model, per
 * property, the Properties that map it ({@link #setHibernateMap}): "property" names the entity and
 * its attribute ("Entity.attribute"), "equals" (optional) turns the value into whether it equals
 * that text, "references" (optional) names the model whose "id" the value holds. The queries run
 * through the {@link QueryService}; the default one reads the mapped entities over JPA: the first
 * model of the query is the root, every other model is joined through the root property that
 * references it, and the EQUAL criteria are matched on the values' text.
 */
public class ResourceModelProviderImpl implements ResourceModelProvider {
   /**
    * Runs a query spec over the mapped database entities.
    */
   public interface QueryService {
      ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec,
            Map<String, Map<String, Properties>> hibernateMap);
   }

   protected QueryService queryService = this::queryDatabase;

   @PersistenceContext
   private EntityManager entityManager;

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

   private ResourceModelTypes.ResultSet queryDatabase(ResourceModelTypes.QuerySpec querySpec,
         Map<String, Map<String, Properties>> hibernateMap) {
      List<String> models = new ArrayList<>(new LinkedHashSet<>(querySpec.getResourceModels()));
      String root = models.get(0);
      List<String> wanted = new ArrayList<>(querySpec.getProperties());
      List<ResourceModelTypes.PropertyPredicate> criteria = querySpec.getFilter() == null
            || querySpec.getFilter().getCriteria() == null ? new ArrayList<>()
            : querySpec.getFilter().getCriteria();
      for (ResourceModelTypes.PropertyPredicate p : criteria) {
         if (!ResourceModelTypes.PropertyPredicate.ComparisonOperator.EQUAL.equals(p.getOperator())) {
            throw new IllegalArgumentException("Unsupported operator " + p.getOperator());
         }
         wanted.add(p.getProperty());
      }
      StringBuilder from = new StringBuilder();
      StringBuilder where = new StringBuilder();
      for (int i = 0; i < models.size(); i++) {
         String entity = StringUtils.substringBefore(mapping(hibernateMap, root, models.get(i), "id")
               .getProperty("property"), ".");
         from.append(i == 0 ? "" : ", ").append(entity).append(" m").append(i);
         for (Map.Entry<String, Properties> e : hibernateMap.get(root).entrySet()) {
            if (i > 0 && models.get(i).equals(e.getValue().getProperty("references"))) {
               where.append(where.length() == 0 ? " WHERE " : " AND ").append(column(models, root, e.getValue()))
                     .append(" = m").append(i).append(".id");
            }
         }
      }
      StringBuilder select = new StringBuilder();
      for (String property : wanted) {
         select.append(select.length() == 0 ? "SELECT " : ", ").append(column(models,
               owner(root, null, property), mapping(hibernateMap, root, null, property)));
      }
      List<ResourceModelTypes.ResourceItem> items = new ArrayList<>();
      for (Object row : entityManager.createQuery(select + " FROM " + from + where).getResultList()) {
         Object[] values = wanted.size() == 1 ? new Object[] { row } : (Object[]) row;
         List<DataValue> propertyValues = new ArrayList<>();
         boolean matches = true;
         for (int i = 0; i < values.length; i++) {
            String equals = mapping(hibernateMap, root, null, wanted.get(i)).getProperty("equals");
            Object value = values[i] instanceof Calendar ? ((Calendar) values[i]).toInstant() : values[i];
            String text = equals != null ? Boolean.toString(equals.equals(String.valueOf(value)))
                  : value == null ? null : value.toString();
            if (i < querySpec.getProperties().size()) {
               propertyValues.add(text == null ? null : new StringValue(text));
            } else {
               DataValue expected = criteria.get(i - querySpec.getProperties().size()).getComparableValue();
               matches &= expected instanceof StringValue && ((StringValue) expected).getValue().equals(text);
            }
         }
         if (matches) {
            ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
            item.setPropertyValues(propertyValues);
            items.add(item);
         }
      }
      ResourceModelTypes.ResultSet result = new ResourceModelTypes.ResultSet();
      result.setProperties(new ArrayList<>(querySpec.getProperties()));
      result.setItems(items);
      return result;
   }

   /** The model of a property: "model/name", else the given model, else the root. */
   private static String owner(String root, String model, String property) {
      return property.contains("/") ? StringUtils.substringBefore(property, "/") : model != null ? model : root;
   }

   private static Properties mapping(Map<String, Map<String, Properties>> hibernateMap, String root,
         String model, String property) {
      String owner = owner(root, model, property);
      String name = property.contains("/") ? StringUtils.substringAfter(property, "/") : property;
      Properties mapping = hibernateMap.containsKey(owner) ? hibernateMap.get(owner).get(name) : null;
      if (mapping == null) {
         throw new IllegalArgumentException("No mapping for property " + property + " of " + owner);
      }
      return mapping;
   }

   /** The query expression of a mapped property: its attribute on the alias of its model. */
   private static String column(List<String> models, String owner, Properties mapping) {
      return "m" + models.indexOf(owner) + "." + StringUtils.substringAfter(mapping.getProperty("property"), ".");
   }

   private static String qualify(String property, String resourceModel) {
      return property == null || property.contains("/") ? property : resourceModel + "/" + property;
   }
}

// Stand-in for the absent com.vmware.cis.data.provider type ResourceModelTypes: only the members this project calls.
package com.vmware.cis.data.provider;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.data.DataValue;

/**
 * Types of resource model queries, as the providers see them.
 */
public class ResourceModelTypes {
   /**
    * A query: the resource models, the properties to return and a filter.
    */
   public static class QuerySpec implements Structure {
      private List<String> resourceModels;
      private List<String> properties;
      private Filter filter;

      public List<String> getResourceModels() {
         return resourceModels;
      }

      public void setResourceModels(List<String> resourceModels) {
         this.resourceModels = resourceModels;
      }

      public List<String> getProperties() {
         return properties;
      }

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public Filter getFilter() {
         return filter;
      }

      public void setFilter(Filter filter) {
         this.filter = filter;
      }
   }

   /**
    * Criteria that a resource must all meet.
    */
   public static class Filter implements Structure {
      private List<PropertyPredicate> criteria;

      public List<PropertyPredicate> getCriteria() {
         return criteria;
      }

      public void setCriteria(List<PropertyPredicate> criteria) {
         this.criteria = criteria;
      }
   }

   /**
    * Compares one property with a value.
    */
   public static class PropertyPredicate implements Structure {
      private String property;
      private ComparisonOperator operator;
      private DataValue comparableValue;

      public String getProperty() {
         return property;
      }

      public void setProperty(String property) {
         this.property = property;
      }

      public ComparisonOperator getOperator() {
         return operator;
      }

      public void setOperator(ComparisonOperator operator) {
         this.operator = operator;
      }

      public DataValue getComparableValue() {
         return comparableValue;
      }

      public void setComparableValue(DataValue comparableValue) {
         this.comparableValue = comparableValue;
      }

      /**
       * How a property is compared with the value.
       */
      public static final class ComparisonOperator extends ApiEnumeration<ComparisonOperator> {
         public static final ComparisonOperator EQUAL = new ComparisonOperator("EQUAL");
         private static final ComparisonOperator[] CONSTANTS = { EQUAL };

         private ComparisonOperator(String name) {
            super(name);
         }

         /** The known constant of this name, else a new instance carrying the name. */
         @JsonCreator
         public static ComparisonOperator valueOf(String name) {
            for (ComparisonOperator c : CONSTANTS) {
               if (c.name().equals(name)) {
                  return c;
               }
            }
            return new ComparisonOperator(name);
         }

         private Object readResolve() {
            return valueOf(name());
         }
      }
   }

   /**
    * Result of a query.
    */
   public static class ResultSet implements Structure {
      private List<String> properties;
      private List<ResourceItem> items;

      public List<String> getProperties() {
         return properties;
      }

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public List<ResourceItem> getItems() {
         return items;
      }

      public void setItems(List<ResourceItem> items) {
         this.items = items;
      }
   }

   /**
    * One resource found: the values of the queried properties, in their order.
    */
   public static class ResourceItem implements Structure {
      private List<DataValue> propertyValues;

      public List<DataValue> getPropertyValues() {
         return propertyValues;
      }

      public void setPropertyValues(List<DataValue> propertyValues) {
         this.propertyValues = propertyValues;
      }
   }
}

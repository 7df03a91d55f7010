// Stand-in for the absent com.vmware.vim.binding.dataservice.tagging type CategoryInfo: only the members this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;

/**
 * A tag category: name, description, how many of its tags an object may hold and the entity
 * types its tags may be attached to (null: any).
 */
public class CategoryInfo {
   private String name;
   private String description;
   private Cardinality cardinality;
   private QName[] associableEntityType;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public Cardinality getCardinality() {
      return cardinality;
   }

   public void setCardinality(Cardinality cardinality) {
      this.cardinality = cardinality;
   }

   public QName[] getAssociableEntityType() {
      return associableEntityType;
   }

   public void setAssociableEntityType(QName[] associableEntityType) {
      this.associableEntityType = associableEntityType;
   }

   /**
    * How many tags of one category an object may hold.
    */
   public enum Cardinality {
      single
   }
}

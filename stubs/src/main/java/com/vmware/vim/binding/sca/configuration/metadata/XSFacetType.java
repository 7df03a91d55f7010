// Stand-in for the absent com.vmware.vim.binding.sca.configuration.metadata type XSFacetType: only the members this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * The kind of a constraint, as the name of an {@link XSFacetTypeChoice}.
 */
public class XSFacetType {
   private String choice;

   public String getChoice() {
      return choice;
   }

   public void setChoice(String choice) {
      this.choice = choice;
   }

   /**
    * The constraint kinds.
    */
   public enum XSFacetTypeChoice {
      ENUMERATION, MININCLUSIVE, MAXINCLUSIVE, MINEXCLUSIVE
   }
}

// Stand-in for the absent com.vmware.content type ConfigurationModel: only the members this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;

/** Service-wide settings of automatic library sync. */
public class ConfigurationModel implements Structure {
   /**
    * Two instances with the same field values are not equal here: this stub keeps Object identity
    * for equals and hashCode, unlike the generated binding, which compares fields.
    */
   private Boolean automaticSyncEnabled;
   private Long automaticSyncStartHour;
   private Long automaticSyncStopHour;
   private Long maximumConcurrentItemSyncs;

   public Boolean getAutomaticSyncEnabled() {
      return automaticSyncEnabled;
   }

   public void setAutomaticSyncEnabled(Boolean automaticSyncEnabled) {
      this.automaticSyncEnabled = automaticSyncEnabled;
   }

   public Long getAutomaticSyncStartHour() {
      return automaticSyncStartHour;
   }

   public void setAutomaticSyncStartHour(Long automaticSyncStartHour) {
      this.automaticSyncStartHour = automaticSyncStartHour;
   }

   public Long getAutomaticSyncStopHour() {
      return automaticSyncStopHour;
   }

   public void setAutomaticSyncStopHour(Long automaticSyncStopHour) {
      this.automaticSyncStopHour = automaticSyncStopHour;
   }

   public Long getMaximumConcurrentItemSyncs() {
      return maximumConcurrentItemSyncs;
   }

   public void setMaximumConcurrentItemSyncs(Long maximumConcurrentItemSyncs) {
      this.maximumConcurrentItemSyncs = maximumConcurrentItemSyncs;
   }
}

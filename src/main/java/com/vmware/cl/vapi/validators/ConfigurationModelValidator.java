/*
 * Checks the sync settings of a configuration model update. Each limit is a local constant passed
 * to PrimitiveTypeValidator.validateLongInRange together with the error key and the offending
 * value.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.content.ConfigurationModel;
import com.vmware.vapi.std.errors.InvalidArgument;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationModelValidator extends BaseValidator {
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   public void validateUpdate(ConfigurationModel configurationModel) {
      final Long autoSyncStartHour = 0L;
      final Long autoSyncStopHour = 23L;
      final Long maxConcurrentItemSyncs = 1L;

      // A null model means there is nothing to validate, so the method returns without error.
      if (configurationModel == null) {
         return;
      }

      final Long autoSyncStartHourIn = configurationModel.getAutomaticSyncStartHour();
      final Long autoSyncStopHourIn = configurationModel.getAutomaticSyncStopHour();
      final Long maxConcurrentItemSyncsIn = configurationModel.getMaximumConcurrentItemSyncs();

      // validation
      primitiveTypeValidator.validateLongInRange(autoSyncStartHourIn, autoSyncStartHour, autoSyncStopHour,
            InvalidArgument.class, MessageKeys.invalid_auto_sync_start_hour, autoSyncStartHourIn);

      // The stop hour uses the same 0 to 23 bounds as the start hour, and each hour is checked on
      // its own, without reference to the other.
      primitiveTypeValidator.validateLongInRange(autoSyncStopHourIn, autoSyncStartHour, autoSyncStopHour,
            InvalidArgument.class, MessageKeys.invalid_auto_sync_stop_hour, autoSyncStopHourIn);

      // With Long.MAX_VALUE as the upper bound, only the lower bound of 1 restricts the count.
      primitiveTypeValidator.validateLongInRange(maxConcurrentItemSyncsIn, maxConcurrentItemSyncs, Long.MAX_VALUE,
            InvalidArgument.class, MessageKeys.invalid_max_concurrent_item_syncs, maxConcurrentItemSyncsIn);
   }
}

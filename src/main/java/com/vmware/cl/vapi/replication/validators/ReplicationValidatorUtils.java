/*
 * Static length checks shared by the replication validators; each failure is an InvalidArgument.
 */
package com.vmware.cl.vapi.replication.validators;

import static com.vmware.cl.validators.ValidatorConstants.MAX_NAME_LENGTH;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.apache.commons.lang.StringUtils;

public class ReplicationValidatorUtils {
   public static void checkName(String name) {
      // Null and "" both give name_empty; the name is not trimmed, so a name of only spaces passes
      // this check.
      if (StringUtils.isEmpty(name)) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.name_empty);
      }
      if (name.length() > MAX_NAME_LENGTH) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long,
               "name", MAX_NAME_LENGTH);
      }
   }

   public static void checkDescription(String description) {
      // Callers must pass a non-null description; 2000 characters is allowed, and 2001 fails with
      // string_too_long.
      if (description.length() > 2000) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long,
               "description", 2000);
      }
   }
}

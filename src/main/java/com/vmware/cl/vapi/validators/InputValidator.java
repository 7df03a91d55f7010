/*
 * Field checks shared by several validators, covering names, descriptions, storage URI length,
 * remote host and port. A null name, description, host or port is accepted and left alone, so
 * callers enforce presence themselves. validateName and validateHost return the value the caller
 * should store, which can differ from the input.
 */
package com.vmware.cl.vapi.validators;

import static com.vmware.cl.validators.ValidatorConstants.MAX_NAME_LENGTH;
import static com.vmware.cl.validators.ValidatorConstants.MAX_STORAGE_PATH_LENGTH;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.IPResolverUtil;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.InetAddress;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InputValidator extends BaseValidator {

   private static final Logger logger = LoggerFactory.getLogger(InputValidator.class);
   private final String STORAGE_URI = "storageUri";

   public String validateName(String name) {

      if (name == null) {
         return name;
      }

      // Trimming happens before the checks, so "  lib  " is accepted and returned as "lib", while
      // "   " becomes empty and fails with name_empty.
      name = name.trim();

      if (StringUtils.isEmpty(name)) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.name_empty);
      }

      if (name.length() > MAX_NAME_LENGTH) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long,
               "name", MAX_NAME_LENGTH);
      }
      return name;
   }

   public void validateDescription(String description) {

      if (description == null) {
         return;
      }
      // Exactly 2000 characters is allowed; the limit applies to the raw string, which is not
      // trimmed here.
      if (description.length() > 2000) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long,
               "description", 2000);
      }
   }

   public void validateStorageUriLength(URI storageUri) {

      // storageUri must be non-null; the length measured is that of its full string form.
      if (storageUri.toString().length() > MAX_STORAGE_PATH_LENGTH) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long,
               STORAGE_URI, MAX_STORAGE_PATH_LENGTH);
      }
   }

   public String validateHost(String host) {
      if (host == null) {
         return host;
      }

      host = host.trim();

      String hostname = null;
      InetAddress inetAddress = IPResolverUtil.getInetAddress(host);

      // A resolved address returns the host name from InetAddress in place of the trimmed input;
      // if resolution gives null, the host is logged and rejected as ResourceInaccessible.
      if (inetAddress != null) {
         hostname = inetAddress.getHostName();

         if (hostname != null) {
            return hostname;
         } else {
            return host;
         }
      }

      logger.error("Subscribed library's vcenter host {} cannot be resolved!", host);

      throw VapiErrorBuilder.build(ResourceInaccessible.class, MessageKeys.remote_vcenter_inaccessible, host);
   }

   public void validatePort(Long port, String hostname) {
      if (port == null) {
         return;
      }

      // 0xFFFF is 65535, so 0 through 65535 pass while, for example, 70000 or -1 fail; hostname is
      // used only in the error message.
      if (port < 0 || port > 0xFFFF) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.remote_vcenter_port_invalid, port, hostname);
      }

   }
}

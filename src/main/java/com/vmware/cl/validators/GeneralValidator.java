package com.vmware.cl.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator class responsible for checking objects that are expected to exist and if they do not
 * they throw the corresponding NOT_FOUND exception.
 *
 */
@Component
public class GeneralValidator {
   @Autowired
   private IdUtilityService idUtilityService;

   private static final Logger logger = LoggerFactory.getLogger(GeneralValidator.class);

   /**
    * Validator that checks an object id.
    *
    * @param idWithGuid
    *        a vmodl2 version of an id that can be present with vc-guid. For example a valid vmodl2
    *        id looks like this: "07633a5d-a5a5-87d4-3cc1-a390f2bb20ec:283fa668-510c-475a-81cf-16877b04971c"
    * @param notFoundKey
    *        the NOT_FOUND exception message key to be thrown in case the check fails.
    * @return URI that represents the input idWithGuid.
    */
   public URI checkIdAndStripServerGuid(String idWithGuid, MessageKeys notFoundKey) {
      // Every rejection in this method raises NotFound, so a malformed id looks the same to the
      // caller as an unknown one.
      if (idWithGuid == null || StringUtils.isEmpty(idWithGuid)) {
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, idWithGuid);
      }
      // Exactly one ':' is required, as id then server guid. "a:b:c" and "abc" fail, and so does
      // "abc:", since split drops the trailing empty string and leaves one element.
      String[] splittedIdWithGuid = idWithGuid.split(":");

      if (splittedIdWithGuid.length != 2) {
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, idWithGuid);
      }

      String callerVcServerGuid = splittedIdWithGuid[1];
      String vcServerGuid = idUtilityService.getServerGuid();
      // Guids are compared ignoring case. An id carrying another server's guid is reported as not
      // found rather than as invalid.
      if (!vcServerGuid.equalsIgnoreCase(callerVcServerGuid)) {
         logger.debug(
               "client provided a session id with a server guid {} that doesn't match this instance guid {}.",
               callerVcServerGuid, vcServerGuid);
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, idWithGuid);
      }

      // Only the part before the colon becomes the returned URI.
      String id = splittedIdWithGuid[0];
      if (ClsIdUtils.isInvalidId(id)) {
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, idWithGuid);
      }

      try {
         return new URI(id);
      } catch (java.net.URISyntaxException e) {
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, idWithGuid);
      }
   }

   /**
    * Validator that checks an object id.
    *
    * @param id
    *        object id.
    * @param notFoundKey
    *        the NOT_FOUND exception message key to be thrown in case the check fails.
    * @return URI that represents the input object id.
    */
   public URI checkId(String id, MessageKeys notFoundKey) {
      // Same rules as the method above, but without the server guid part.
      if (id == null || StringUtils.isEmpty(id)) {
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, id);
      }

      if (ClsIdUtils.isInvalidId(id)) {
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, id);
      }

      try {
         return new URI(id);
      } catch (java.net.URISyntaxException e) {
         throw VapiErrorBuilder.build(NotFound.class, notFoundKey, id);
      }
   }

   /**
    * Method that safely create a {@link URI}.
    *
    * @param uri
    *        object {@link String} uri.
    * @return {@link URI} that represents the input uri.
    */
   public static URI safeCreateUri(String uri) {
      // URI.create wraps syntax errors in IllegalArgumentException; here they become
      // InvalidArgument carrying the raw string.
      try {
         return URI.create(uri);
      } catch (IllegalArgumentException e) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_url_format, uri);
      }
   }

   /*
    * Method that validates the client token format, generating a new token if none is given.
    */
   public String checkClientToken(String clientToken) {
      // Only null triggers generation; an empty string goes through validation like any other
      // token.
      if (clientToken == null) {
         return ClsIdUtils.generateUniqueClientToken().toString();
      } else {
         // Checked and returned in lower case, so tokens that differ only in case are treated as
         // the same token.
         String lowercaseClientToken = clientToken.toLowerCase();
         if (ClsIdUtils.isInvalidId(lowercaseClientToken)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_client_token_format,
                  clientToken);
         }
         return lowercaseClientToken;
      }
   }
}

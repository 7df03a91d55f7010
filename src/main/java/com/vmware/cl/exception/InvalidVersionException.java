/*
 * Exception for a version mismatch on an object, described as a concurrent modification and
 * converted to a vAPI InvalidElementConfiguration error.
 */
package com.vmware.cl.exception;

import com.vmware.vapi.std.errors.InvalidElementConfiguration;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;

public class InvalidVersionException extends ContentLibraryException {

   private static final long serialVersionUID = 1L;

   /**
    * Formats the whole message up front, so no separate arguments are stored.
    */
   public InvalidVersionException(URI uri, String givenVersion, String expectedVersion) {
      super(String.format(
            "The object %s was concurrently modified (given version: %s, expected version: %s)", uri,
            givenVersion, expectedVersion));
   }

   /**
    * For callers that have no expected version, so the text names only the given one.
    */
   public InvalidVersionException(URI uri, String givenVersion) {
      super(String.format("The object %s was concurrently modified (given version: %s)", uri,
            givenVersion));
   }

   @Override
   public com.vmware.vapi.std.errors.Error toVapiError() {
      return VapiErrorBuilder.build(InvalidElementConfiguration.class, getLocalizableMessages());
   }
}

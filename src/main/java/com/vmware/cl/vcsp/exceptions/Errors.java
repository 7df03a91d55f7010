/*
 * Each constant binds a numeric VCSP code, an HTTP status, a message and the names of extra JSON
 * fields. The message is read once from the ".messages" bundle in the MessageKeys package.
 * createJson builds the error body from the code, the message and each extra field, paired by
 * position with the values the caller supplies. Callers must pass exactly as many values as the
 * constant declares field names.
 */
package com.vmware.cl.vcsp.exceptions;

import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.vcsp.json.JsonMap;
import com.vmware.cl.vcsp.json.Tag;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * All VCSP protocol API error messages are set up here.
 */
public enum Errors {
   // General VCSP error.
   GENERAL(0, 400, null,
      Tag.MESSAGE.asJsonString()),
   // Cannot serve ISO files since the Download Server is not (yet) prepared.
   ENABLE_DOWNLOAD_IN_PROGRESS(7, 503, MessageKeys.preparing_for_download,
      Tag.STATUS.asJsonString(), Tag.PROGRESS.asJsonString()),
   // 503: Enable download failed due to file not found or other HTTP error (see a detailed message).
   ENABLE_DOWNLOAD_FAILED_FILE_NOT_FOUND(8, 503, MessageKeys.enable_download_failed_file_not_found,
      Tag.STATUS.asJsonString()),
   // 503: The item is currently being imported, published or migrated. We cannot synchronize it at this moment (see status)
   ITEM_NOT_READY(9, 503, MessageKeys.item_not_ready,
      Tag.STATUS.asJsonString(), "status", "libraryItemId"),
   // 503: Cannot publish a remote item
   CANNOT_PUBLISH_REMOTE_ITEM(10, 503, MessageKeys.cannot_publish,
      Tag.STATUS.asJsonString()),
   // Invalid or missing library ID or item ID (see id).
   INVALID_ID(11, 404, MessageKeys.invalid_id,
      "id"),
   // URL starts with unknown protocol (perhaps http).
   INVALID_URL_FORMAT(20, 400, MessageKeys.invalid_url_format,
      "url"),
   // Multiple OVF descriptor files in item.
   MULTIPLE_OVF_DESCRIPTORS(21, 400, MessageKeys.multiple_ovf_descriptors),
   // No file list present (at all or on first request).
   NO_FILE_LIST(22, 400, MessageKeys.no_file_list),
   // Size of ISO file list is not one more than OVF file list.
   WRONG_SIZE_OF_ISO_FILE_LIST(23, 400, MessageKeys.bad_iso_list_size),
   // There are no valid HTTP URI's for file (see fileName)
   FILE_HAS_NO_HREFS(24, 400, MessageKeys.file_has_no_hrefs,
      "fileName"),
   // Not authorized for this operation.
   NOT_AUTHORIZED(25, 401, MessageKeys.vcsp_not_authorized),
   // The specified library was not found and it will not be found in the future.
   LIBRARY_NOT_FOUND(26, 404, MessageKeys.vcsp_library_not_found),
   // 400: There was a problem with the HTTP request (see detailed message).
   HTTP_REQUEST_ERROR(27, 400, MessageKeys.http_request_error,
      "detailedMessage"),
   // 400: Invalid url schema (see urlSchema).
   INVALID_URL_SCHEMA(28, 400, MessageKeys.invalid_url_schema,
      "urlSchema");

   /**
    * Numeric VCSP code, separate from the HTTP status; for example, INVALID_ID carries code 11 but
    * HTTP 404.
    */
   private int errorCode;
   private final int httpStatusCode;
   /**
    * Field names for the caller's values, in order; when a constant lists none this is empty, so
    * createJson then accepts only zero values.
    */
   private String[] extraFields;
   /**
    * Null for GENERAL, because its null key skips the bundle lookup; GENERAL instead declares the
    * message tag as its one extra field, so the caller's text is added under that name.
    */
   private String errorMessage;

   /**
    * Captured once when the enum class initialises; getMessage falls back to Locale.US only if
    * this is null.
    */
   private final Locale locale = Locale.getDefault();

   private Errors(int errorNumber, int httpStatus, MessageKeys errorMsg, String... extraField) {
      this.errorCode = errorNumber;
      this.httpStatusCode = httpStatus;
      if (errorMsg != null) {
         // Runs during enum class initialisation, so a missing bundle or key makes loading Errors
         // fail as a whole rather than at first use.
         final ResourceBundle bundle = ResourceBundle.getBundle(MessageKeys.class.getPackage().getName() + ".messages");
         this.errorMessage = bundle.getString(errorMsg.getBundleKey());
      }
      this.extraFields = extraField;
   }

   public int getHttpStatusCode() {
      return httpStatusCode;
   }

   public JsonMap createJson(Object... extraValues) {
      // For example, ITEM_NOT_READY declares three fields and needs exactly three values, while
      // NOT_AUTHORIZED declares none, so passing it any value throws.
      if (extraValues.length != this.extraFields.length) {
         throw new ContentLibraryException(null,
            "Size of extraValues doesn't match size of extraFields.");
      }
      // Code and message go in first, then the extras in declared order.
      final JsonMap json = new JsonMap()
                      .add(Tag.CODE, errorCode)
                      .add(Tag.MESSAGE, getMessage());
      for (int i = 0; i < extraValues.length; i++) {
         json.add(this.extraFields[i], extraValues[i]);
      }
      return json;
   }

   private String getMessage() {
      final Locale l = (this.locale != null) ? this.locale : Locale.US;
      return this.getLocalizedMessage(l);
   }

   /**
    * The locale argument is not consulted; the one string resolved at construction is returned.
    */
   private String getLocalizedMessage(Locale locale) {
      return this.errorMessage;
   }
}

/*
 * Enumerates library service settings. Each constant carries its key name, message keys for title
 * and description, a data type, XSFacet constraints built through ScmConfigurationUtil, and an
 * optional reboot-required attribute. fromName maps a stored key string back to its constant.
 * validate checks a candidate value against the constant's type and facets: integers must parse
 * and meet every facet, while strings must equal at least one enumeration facet. The same facet
 * arrays are therefore both exposed as metadata and checked by validate.
 */
package com.vmware.cl.config;

import static com.vmware.vim.binding.sca.configuration.metadata.XSFacetType.XSFacetTypeChoice.ENUMERATION;
import static com.vmware.vim.binding.sca.configuration.metadata.XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE;
import static com.vmware.vim.binding.sca.configuration.metadata.XSFacetType.XSFacetTypeChoice.MINEXCLUSIVE;
import static com.vmware.vim.binding.sca.configuration.metadata.XSFacetType.XSFacetTypeChoice.MININCLUSIVE;

import com.vmware.cis.cm.common.ScmDataTypes;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vsphere.vcde.scm.ScmConfigurationUtil;

public enum ConfigKey {
   /**
    * Only "true" and "false" are accepted, because validate ORs the enumeration facets; the
    * declared type is STRING, not a boolean type.
    */
   LIBRARY_SUBSCRIPTION_ENABLED(
         "library.syncEnabled",
         "library.syncEnabled.title",
         "library.syncEnabled.description",
         ScmConfigurationUtil.type(ScmDataTypes.STRING.toString()),
         new XSFacet[] {
                 ScmConfigurationUtil.facet(ENUMERATION, "true"),
                 ScmConfigurationUtil.facet(ENUMERATION, "false") },
         false),
   /**
    * Hour bounds are inclusive on both ends, so 0 and 23 pass validate while 24 fails the
    * MAXINCLUSIVE check.
    */
   LIBRARY_SUBSCRIPTION_START_HOUR(
         "library.syncStartHour",
         "library.syncStartHour.title",
         "library.syncStartHour.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {
                 ScmConfigurationUtil.facet(MININCLUSIVE, new Integer(0)),
                 ScmConfigurationUtil.facet(MAXINCLUSIVE, new Integer(23)) },
         false),
   LIBRARY_SUBSCRIPTION_STOP_HOUR(
         "library.syncStopHour",
         "library.syncStopHour.title",
         "library.syncStopHour.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {
                 ScmConfigurationUtil.facet(MININCLUSIVE, new Integer(0)),
                 ScmConfigurationUtil.facet(MAXINCLUSIVE, new Integer(23)) },
         false),
   /**
    * MINEXCLUSIVE 0 means the value must be at least 1; 0 itself fails because validate requires
    * facet < value.
    */
   LIBRARY_SUBSCRIPTION_REFRESH_INTERVAL(
         "library.subscriptionRefreshInterval",
         "library.subscriptionRefreshInterval.title",
         "library.subscriptionRefreshInterval.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         false),
   /**
    * The only constant whose last argument is true, so it alone gets the rebootRequired attribute;
    * getAdditionalProps returns null for every other constant.
    */
   LIBRARY_AUTO_SYNC_CONFIG_REFRESH(
         "library.sync.refreshPeriod",
         "library.sync.refreshPeriod.title",
         "library.sync.refreshPeriod.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         true),
   LIBRARY_MAX_CONCURRENT_VCSP_WORKERS(
         "library.sync.maxConcurrentVcspWorkers",
         "library.sync.maxConcurrentVcspWorkers.title",
         "library.sync.maxConcurrentVcspWorkers.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         false),
   FILE_PREPARED_FOR_DOWNLOAD_NO_PROGRESS_TIMEOUT(
         "file.prepared.for.download.no.progress.timeout",
         "file.prepared.for.download.no.progress.timeout.title",
         "file.prepared.for.download.no.progress.timeout.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         false),
   LIBRARY_GARBAGECOLLECT_START_HOUR(
         "library.garbageCollect.startHour",
         "library.garbageCollect.startHour.title",
         "library.garbageCollect.startHour.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {
                 ScmConfigurationUtil.facet(MININCLUSIVE, new Integer(0)),
                 ScmConfigurationUtil.facet(MAXINCLUSIVE, new Integer(23)) },
         false),
   LIBRARY_GARBAGECOLLECT_STOP_HOUR(
         "library.garbageCollect.stopHour",
         "library.garbageCollect.stopHour.title",
         "library.garbageCollect.stopHour.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] {
                 ScmConfigurationUtil.facet(MININCLUSIVE, new Integer(0)),
                 ScmConfigurationUtil.facet(MAXINCLUSIVE, new Integer(23)) },
         false),
   LIBRARY_GARBAGECOLLECT_SCAN_INTERVAL(
         "library.garbageCollect.scanInterval",
         "library.garbageCollect.scanInterval.title",
         "library.garbageCollect.scanInterval.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         false),
   LIBRARY_GARBAGECOLLECT_MAX_FILE_DELETE_RETRIES(
         "library.garbageCollect.max.file.delete.retries",
         "library.garbageCollect.max.file.delete.retries.title",
         "library.garbageCollect.max.file.delete.retries.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         false),
   VCSP_HTTPCLIENT_CONNECTION_TIMEOUT(
         "subscribedLibraryService.httpClient.connection.timeout.milliseconds",
         "subscribedLibraryService.httpClient.connection.timeout.milliseconds.title",
         "subscribedLibraryService.httpClient.connection.timeout.milliseconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         false),
   VCSP_HTTPCLIENT_SOCKET_TIMEOUT(
         "subscribedLibraryService.httpClient.socket.timeout.milliseconds",
         "subscribedLibraryService.httpClient.socket.timeout.milliseconds.title",
         "subscribedLibraryService.httpClient.socket.timeout.milliseconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MINEXCLUSIVE,
                 new Integer(0)) },
         false),
   /**
    * MININCLUSIVE 5000 still allows exactly 5000 ms, while 4999 fails validate.
    */
   UPDATE_SESSION_EXPIRATION_MS(
         "updateSession.expiration.timeout.milliseconds",
         "updateSession.expiration.timeout.milliseconds.title",
         "updateSession.expiration.timeout.milliseconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MININCLUSIVE, new Integer(
                 5000)) },
         false),
   DOWNLOAD_SESSION_EXPIRATION_MS(
         "downloadSession.expiration.timeout.milliseconds",
         "downloadSession.expiration.timeout.milliseconds.title",
         "downloadSession.expiration.timeout.milliseconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MININCLUSIVE, new Integer(
                 5000)) },
         false),
   /**
    * Lower bound 1000 is inclusive and there is no upper facet, so any parsable int from 1000 up
    * to Integer.MAX_VALUE passes; larger numbers fail parsing and return false.
    */
   REMOTEFS_MOUNT_TIMEOUT_MS(
         "remotefs.mount.timeout.milliseconds",
         "remotefs.mount.timeout.milliseconds.title",
         "remotefs.mount.timeout.milliseconds.description",
         ScmConfigurationUtil.type(ScmDataTypes.INTEGER.toString()),
         new XSFacet[] { ScmConfigurationUtil.facet(MININCLUSIVE, new Integer(
                 1000)) },
         false);

   private final String keyName;
   private final String title;
   private final String description;
   private final TypeDescriptor type;
   private final XSFacet[] constraintParams;
   /**
    * Not final and assigned only when requiresRestart is true, so it stays null otherwise; callers
    * of getAdditionalProps must handle null.
    */
   private KeyAnyValue[] additionalProp;

   /**
    * The array arguments are stored as given, and the getters hand back those same array
    * instances.
    */
   ConfigKey(String keyName,
           String title,
           String description,
           TypeDescriptor type,
           XSFacet[] constraintParams,
           boolean requiresRestart) {
      this.keyName = keyName;
      this.title = title;
      this.description = description;
      this.type = type;
      this.constraintParams = constraintParams;

      if (requiresRestart) {
         this.additionalProp =
                 new KeyAnyValue[] { ScmConfigurationUtil
                         .attr("rebootRequired") };
      }
   }

   public String keyName() {
      return keyName;
   }
   public String title() {
      return title;
   }
   public String description() {
      return description;
   }
   public TypeDescriptor type() {
      return type;
   }
   /**
    * Returns the stored array itself, so changes a caller makes to it alter the constraints that
    * later validate calls read.
    */
   public XSFacet[] constraintParams() {
      return constraintParams;
   }
   public KeyAnyValue[] getAdditionalProps() {
      return this.additionalProp;
   }

   /**
    * Linear scan with an exact, case-sensitive match on keyName. Unknown names return null, and so
    * does a null name, because equals(null) is false.
    */
   public static ConfigKey fromName(String name) {
      for (ConfigKey key : ConfigKey.values()) {
         if (key.keyName().equals(name)) {
            return key;
         }
      }

      return null;
   }

   /**
    * Dispatches on the type descriptor's name, and any type other than INTEGER or STRING returns
    * false. For INTEGER and STRING keys, a null value throws NullPointerException from toString.
    */
   public boolean validate(Object value) {
      boolean valid = false;

      switch (type().getName()) {
         case "INTEGER":
            Integer intValue = null;
            try {
               // Input that is not an integer, such as "12a", or that lies outside int range
               // returns false at once instead of throwing.
               intValue = Integer.valueOf(value.toString());
            } catch (NumberFormatException e) {
               return false;
            }
            // Starts true, and each facet ANDs in its check, so every facet must hold. For
            // example, 30 for a start hour passes MININCLUSIVE 0 but fails MAXINCLUSIVE 23, giving
            // false.
            valid = true;
            assert intValue != null;
            for (XSFacet facet : this.constraintParams()) {
               XSFacetType.XSFacetTypeChoice type = XSFacetType.XSFacetTypeChoice
                     .valueOf(facet.getType().getChoice());
               // Facet values are parsed again from their toString form on every call, which works
               // because the integer facets were built from Integer objects.
               Integer facetValue =
                     Integer.valueOf(facet.getValue().toString());
               switch (type) {
                  case MININCLUSIVE:
                     valid = valid && (facetValue <= intValue);
                     break;
                  case MAXINCLUSIVE:
                     valid = valid && (facetValue >= intValue);
                     break;
                  case MINEXCLUSIVE:
                     valid = valid && (facetValue < intValue);
                     break;
                  // Any facet kind the integer branch does not handle makes the value invalid,
                  // regardless of the other facets.
                  default:
                     valid = false;
               }
            }
            break;
         // Starts false and ORs each enumeration facet, so the value must equal one of them
         // exactly; "TRUE" fails because equals is case-sensitive. A STRING key with no
         // enumeration facet never validates.
         case "STRING":
            String sValue = value.toString();
            for (XSFacet facet : this.constraintParams()) {
               XSFacetType.XSFacetTypeChoice type = XSFacetType.XSFacetTypeChoice
                     .valueOf(facet.getType().getChoice());
               String facetValue =
                     facet.getValue().toString();
               switch (type) {
                  case ENUMERATION:
                     valid = valid || facetValue.equals(sValue);
                     break;
                  // Facets other than enumeration are ignored here, whereas the integer branch
                  // rejects unknown facet kinds.
                  default:
                     break;
               }
            }
            break;
      }

      return valid;
   }
}

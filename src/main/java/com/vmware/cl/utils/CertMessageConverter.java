package com.vmware.cl.utils;

import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.content.library.item.updatesession.WarningType;
import com.vmware.vcde.common.services.cert.CertificateMessageKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CertMessageConverter {

   private static final String UNKNOWN_TYPE = "_UNKNOWN";

   /**
    * Creates a {@link WarningType} from {@link CertificateMessageKeys}.
    * Defaults to
    * {@link WarningType#_UNKNOWN}.
    *
    * @param certMsg certificate message key
    * @return a preview warning.
    */
   public static WarningType toPreviewWarning(CertificateMessageKeys certMsg) {

      // A null key throws NullPointerException here, because switching on a null enum fails; any
      // key without its own case maps to the unknown type.
      switch (certMsg) {
      case CERTIFICATE_SELF_SIGNED:
         return WarningType.SELF_SIGNED_CERTIFICATE;
      case CERTIFICATE_UNTRUSTED:
         return WarningType.UNTRUSTED_CERTIFICATE;
      case CERTIFICATE_EXPIRED:
         return WarningType.EXPIRED_CERTIFICATE;
      case CERTIFICATE_FUTURE:
         return WarningType.NOT_YET_VALID_CERTIFICATE;
      default:
         // Looked up by name, so UNKNOWN_TYPE must stay spelled exactly as the unknown constant's
         // name.
         return WarningType.valueOf(UNKNOWN_TYPE);
      }

   }

   /**
    * Converts a list of {@link CertificateMessageKeys} to a list of
    * {@link PreviewWarningInfo}.
    *
    * @param certMsgs list of certificate keys.
    * @return a list of preview warnings.
    */
   public static List<PreviewWarningInfo> toPreviewWarningInfo(Collection<CertificateMessageKeys> certMsgs) {

      // Empty input returns the shared immutable empty list, so callers must not add to it;
      // non-empty input gives a new mutable list.
      if (certMsgs.isEmpty()) {
         return Collections.<PreviewWarningInfo> emptyList();
      }

      List<PreviewWarningInfo> warnings = new ArrayList<PreviewWarningInfo>();
      // One warning per key in iteration order; duplicate keys give duplicate warnings.
      for (CertificateMessageKeys certMsg : certMsgs) {
         PreviewWarningInfo warningInfo = new PreviewWarningInfo();
         WarningType warningType = toPreviewWarning(certMsg);

         warningInfo.setType(warningType);
         // The message is the key's own localizable, not the default text for the mapped warning
         // type.
         warningInfo.setMessage(certMsg.getLocalizable());

         warnings.add(warningInfo);
      }
      return warnings;
   }

   /**
    * Using WarningType this method will return the default message for a warning
    * of type {@link WarningType}.
    *
    * @param warning
    *           The warning type
    * @return Returns associated message with warning type. If unknown warning
    *         type is passed, then it will return a CERTIFICATE_UNKNOWN warning
    *         type
    */
   public static String getPreviewWarningMessage(WarningType warning) {

      // Null is answered with the unknown-certificate message rather than an exception.
      if (warning == null) {
         return CertificateMessageKeys.CERTIFICATE_UNKNOWN.getLocalizable().getDefaultMessage();
      }

      switch (warning.getEnumValue()) {
      case SELF_SIGNED_CERTIFICATE:
         return CertificateMessageKeys.CERTIFICATE_SELF_SIGNED.getLocalizable().getDefaultMessage();
      case EXPIRED_CERTIFICATE:
         return CertificateMessageKeys.CERTIFICATE_EXPIRED.getLocalizable().getDefaultMessage();
      case NOT_YET_VALID_CERTIFICATE:
         return CertificateMessageKeys.CERTIFICATE_FUTURE.getLocalizable().getDefaultMessage();
      case UNTRUSTED_CERTIFICATE:
         return CertificateMessageKeys.CERTIFICATE_UNTRUSTED.getLocalizable().getDefaultMessage();
      // Unlisted values share the unknown-certificate message with _UNKNOWN.
      default:
      case _UNKNOWN:
         return CertificateMessageKeys.CERTIFICATE_UNKNOWN.getLocalizable().getDefaultMessage();
      }
   }
}

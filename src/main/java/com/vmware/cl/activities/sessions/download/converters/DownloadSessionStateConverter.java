/*
 * Maps internal download session states to the public model states one to one, with CANCELLED
 * becoming CANCELED, and rejects any other value with IllegalStateException.
 */
package com.vmware.cl.activities.sessions.download.converters;

import com.vmware.cl.sessions.download.DownloadSessionState;
import com.vmware.content.library.item.DownloadSessionModel;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class DownloadSessionStateConverter implements Converter<DownloadSessionState, DownloadSessionModel.State> {
   @Override public DownloadSessionModel.State convert(final DownloadSessionState downloadSessionState) {
      // A null state is caught here only when assertions are enabled; otherwise switching on a
      // null enum throws NullPointerException.
      assert downloadSessionState != null;

      switch (downloadSessionState) {

         case ACTIVE:
            return DownloadSessionModel.State.ACTIVE;
         case CANCELLED:
            return DownloadSessionModel.State.CANCELED;
         case ERROR:
            return DownloadSessionModel.State.ERROR;
         default:
            // Reached for any DownloadSessionState value other than the three handled above.
            throw new IllegalStateException(new StringBuilder("Invalid Download session state")
                  .append(downloadSessionState).toString());
      }
   }
}

/*
 * Turns an illegal download session state exception into a vAPI NotAllowedInCurrentState error. It
 * first maps the exception's actual state through DownloadSessionStateConverter, so the message
 * shows the public state name. It then chooses between two message keys depending on whether the
 * exception carries a reason.
 */
package com.vmware.cl.activities.sessions.download.converters;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.download.IllegalDownloadSessionStateException;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts a {@link com.vmware.cl.sessions.download.IllegalDownloadSessionStateException} to a
 * {@link com.vmware.vapi.std.errors.NotAllowedInCurrentState} exception.
 */
@Component
public class IllegalDownloadSessionStateExceptionConverter
      implements Converter<IllegalDownloadSessionStateException, NotAllowedInCurrentState> {

   @Autowired
   private DownloadSessionStateConverter downloadSessionStateConverter;

   @Override public NotAllowedInCurrentState convert(final IllegalDownloadSessionStateException e) {
      // This conversion throws IllegalStateException before any error is built if the actual state
      // is outside ACTIVE, CANCELLED and ERROR.
      final DownloadSessionModel.State actualState = downloadSessionStateConverter.convert(e.getActualState());
      // Without a reason, the message takes the operation name and the state; with a reason, that
      // reason is passed as a third argument to the second key.
      if (e.getReason() == null) {
         return VapiErrorBuilder.build(NotAllowedInCurrentState.class,
               MessageKeys.download_session_invalid_state_for_operation,
               e.getOperationName(), actualState);
      }
      return VapiErrorBuilder.build(NotAllowedInCurrentState.class,
            MessageKeys.download_session_invalid_state_for_operation_reason,
            e.getOperationName(), actualState, e.getReason());
   }
}

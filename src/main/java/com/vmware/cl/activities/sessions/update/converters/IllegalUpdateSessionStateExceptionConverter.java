/*
 * Converts an internal update-session state exception into the API's NotAllowedInCurrentState
 * error. The session's actual state goes through UpdateSessionStateConverter, and the message key
 * depends on whether the exception carries a reason.
 */
package com.vmware.cl.activities.sessions.update.converters;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class IllegalUpdateSessionStateExceptionConverter
        implements Converter<IllegalUpdateSessionStateException, NotAllowedInCurrentState> {

    @Autowired
    private UpdateSessionStateConverter updateSessionStateConverter;

    @Override
    public NotAllowedInCurrentState convert(IllegalUpdateSessionStateException exception) {
        // The state is converted first so the message shows the public name; an internal
        // COMMIT_REQUESTED state, for example, is reported as ACTIVE.
        final UpdateSessionModel.State actualState = updateSessionStateConverter.convert(exception.getActualState());
        // Without a reason the message takes two arguments, the operation name and the state. With
        // a reason, it is added as a third argument.
        if (exception.getReason() == null) {
            return VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                    MessageKeys.update_session_invalid_state_for_operation,
                    exception.getOperationName(),
                    actualState);
        } else {
            return VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                    MessageKeys.update_session_invalid_state_for_operation_reason,
                    exception.getOperationName(),
                    actualState,
                    exception.getReason());
        }
    }
}

/*
 * Maps internal update-session states onto public model states. A session whose commit is
 * requested still reports ACTIVE, CANCELLED becomes CANCELED, and COMMITTED becomes DONE.
 */
package com.vmware.cl.activities.sessions.update.converters;

import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.content.library.item.UpdateSessionModel;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class UpdateSessionStateConverter
        implements Converter<UpdateSessionState, UpdateSessionModel.State> {

    @Override
    public UpdateSessionModel.State convert(UpdateSessionState updateSessionState) {
        // The assert runs only with assertions enabled; otherwise a null state makes the switch
        // throw NullPointerException.
        assert (updateSessionState != null);

        switch (updateSessionState) {
        case ACTIVE:
            // intentional fall-through
        case COMMIT_REQUESTED:
            return UpdateSessionModel.State.ACTIVE;
        case CANCELLED:
            return UpdateSessionModel.State.CANCELED;
        case COMMITTED:
            return UpdateSessionModel.State.DONE;
        case ERROR:
            return UpdateSessionModel.State.ERROR;
        }

        // Reached only for an enum constant the switch does not list.
        throw new IllegalStateException("Invalid update session state" + updateSessionState);
    }

}

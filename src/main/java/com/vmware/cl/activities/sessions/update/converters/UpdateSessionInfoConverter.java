/*
 * Builds the API model of an update session from its internal info. The model gets progress,
 * expiry, a server-qualified id, content version, item id and public state, plus an error message
 * for failed sessions. With OVA_SUPPORT enabled it also adds preview info for active sessions and
 * the configured warning behaviours.
 */
package com.vmware.cl.activities.sessions.update.converters;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.datetime.DateTimeUtils;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.content.library.item.updatesession.WarningType;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class UpdateSessionInfoConverter
        implements Converter<UpdateSessionInfo, UpdateSessionModel> {

    @Autowired
    private UpdateSessionStateConverter updateSessionStateConverter;
    @Autowired
    private IdUtilityService idUtilityService;
    @Autowired
    private FeatureManager featureManager;

    @Override
    public UpdateSessionModel convert(UpdateSessionInfo session) {
        UpdateSessionModel model = new UpdateSessionModel();
        model.setClientProgress((long) session.getClientProgress());
        // Only ERROR sessions get a message; in other states errorMessage stays unset on the
        // model.
        if (session.getState() == UpdateSessionState.ERROR) {
            model.setErrorMessage(MessageKeys.update_session_failed.getLocalizable(
                    session.getLibraryItemId(), session.getErrorMessage()));
        }

        model.setExpirationTime(DateTimeUtils.toCalendar(session.getExpirationDate()));
        // The id given to callers is the session id combined with the server GUID from
        // IdUtilityService, not the bare internal id.
        model.setId(ClsIdUtils.addServerGuid(session.getId(), idUtilityService.getServerGuid()));
        model.setLibraryItemContentVersion(String.valueOf(session.getLibraryItemContentVersion()));
        model.setLibraryItemId(session.getLibraryItemId().toString());
        model.setState(updateSessionStateConverter.convert(session.getState()));

        if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
            if (session.getState() == UpdateSessionState.ACTIVE) {
                PreviewInfo info = session.getPreviewInfo();
                // An available preview without a warning list gets an empty list, so callers see
                // no null warnings. This sets the list on the object returned by getPreviewInfo.
                if (info.getState() == PreviewInfo.State.AVAILABLE && info.getWarnings() == null) {
                    info.setWarnings(new ArrayList<>());
                }
                model.setPreviewInfo(info);
            }
            model.setWarningBehavior(convertWarningBehavior(session.getWarningBehaviors()));
        }
        return model;
    }

    /**
     * Returns the behaviours in the map's iteration order. An empty map yields null instead of an
     * empty list, so the model's warningBehavior stays unset.
     */
    private List<WarningBehavior> convertWarningBehavior(
            Map<WarningType, WarningBehavior> warningBehaviorMap) {
        if (warningBehaviorMap.isEmpty()) {
            return null;
        }
        return new ArrayList<>(warningBehaviorMap.values());
    }

}

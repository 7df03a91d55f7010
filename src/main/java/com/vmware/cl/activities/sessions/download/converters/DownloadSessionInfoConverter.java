/*
 * Maps internal download session info to the public session model. It copies progress, expiration
 * time, library item id and content version, and hands the state to DownloadSessionStateConverter.
 * The session id is combined with the server GUID from IdUtilityService before it is exposed.
 */
package com.vmware.cl.activities.sessions.download.converters;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.download.DownloadSessionInfo;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.datetime.DateTimeUtils;
import com.vmware.content.library.item.DownloadSessionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converts {@link DownloadSessionInfo} to {@link DownloadSessionModel}
 *
 */
@Component
public class DownloadSessionInfoConverter implements Converter<DownloadSessionInfo, DownloadSessionModel> {

   @Autowired
   private DownloadSessionStateConverter downloadSessionStateConverter;

   @Autowired
   private IdUtilityService idUtilityService;

   @Override
   public DownloadSessionModel convert(DownloadSessionInfo session) {

      final DownloadSessionModel model = new DownloadSessionModel();
      // The model holds client progress as a long, so the getter's value is cast to that type.
      model.setClientProgress((long) session.getClientProgress());
      model.setExpirationTime(DateTimeUtils.toCalendar(session.getExpirationDate()));
      model.setId(ClsIdUtils.addServerGuid(session.getId(), idUtilityService.getServerGuid()));
      model.setLibraryItemContentVersion(String.valueOf(session.getLibraryItemContentVersion()));
      model.setLibraryItemId(session.getLibraryItemId().toString());

      // An error message is set only when the session carries one. It is wrapped in a localizable
      // message together with the library item id.
      if (session.getErrorMessage() != null) {
         model.setErrorMessage(MessageKeys.download_session_failed.getLocalizable(session.getLibraryItemId(),
               session.getErrorMessage()));
      }

      // The state converter throws IllegalStateException for any state other than ACTIVE,
      // CANCELLED and ERROR, so such a session cannot be converted.
      model.setState(downloadSessionStateConverter.convert(session.getState()));

      return model;
   }
}

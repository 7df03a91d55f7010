/*
 * Implements the restore call by running, through the shared activity template, an activity that
 * scrubs the database on restore, stamped with the current time.
 */
package com.vmware.cl.vapi.internal;

import com.vmware.cl.activities.restore.ScrubDbOnRestoreModeActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.contentinternal.RestoreProvider;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("restoreApiEndpoint")
public class RestoreImpl implements RestoreProvider{

    @Autowired
    private ContentLibraryActivityTemplate clActivityTemplate;

    @Override
    public void restore(AsyncContext<Void> asyncContext) {
        ScrubDbOnRestoreModeActivity scrubDbActivity =
                new ScrubDbOnRestoreModeActivity(Calendar.getInstance());
        clActivityTemplate.run(asyncContext, scrubDbActivity);
    }
}

/*
 * Implements SessionSyncProvider by forwarding create, delete and get, each with the caller's
 * InvocationContext, unchanged to an injected SessionManager, and returns its results as is.
 * setSessionManager must run before any call; otherwise each method throws NullPointerException.
 */
package com.vmware.cl.impl;

import com.vmware.cis.SessionSyncProvider;
import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vcde.common.services.authentication.SessionManager;

import org.springframework.beans.factory.annotation.Required;

/**
 * Proxy service for CIS Session Manager service
 */
public class SessionManagerProxyImpl implements SessionSyncProvider {

    private SessionManager sessionManager;

    @Override
    public char[] create(final InvocationContext context) {
        return sessionManager.create(context);
    }

    @Override
    public void delete(final InvocationContext context) {
        sessionManager.delete(context);
    }

    @Override
    public SessionTypes.Info get(final InvocationContext context) {
        return sessionManager.get(context);
    }

    @Required
    public void setSessionManager(final SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}

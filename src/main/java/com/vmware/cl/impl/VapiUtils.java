package com.vmware.cl.impl;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vsphere.vcde.activation.Activation;

import java.util.Collections;

public class VapiUtils {

    /**
     * Incoming requests are read and outgoing calls are tagged under this same key, so both
     * directions must keep using it.
     */
    public static final String OP_ID = "opId";

    /**
     * Get the operation id from the request context.  The operation id is put by the client.
     *
     * @param asyncContext the context object referred in the out parameter of the async api.
     * @param <T> the type of the output object of the async api.
     * @return The value of the request unique identity operation id put by the client.
     */
    public static <T> String getOpId(AsyncContext<T> asyncContext) {
        // Returns null when the client sent no opId, since Properties.getProperty gives null for a
        // missing key.
        return asyncContext.getInvocationContext().getExecutionContext().retrieveApplicationData().getProperty(OP_ID);
    }

    /**
     * Return an {@link InvocationConfig} with operation id taken from {@link com.vmware.vsphere.vcde.activation.Activation}.
     * This invocation config can be used by the client code to make a request to some service, and then the
     * same operation id will be propagated to the called service.
     *
     * @return
     *      InvocationConfig with operation id
     */
    public static InvocationConfig getInvocationConfigForOpId() {
        // The id comes from the current activation, not from a request context, and is sent as the
        // only entry of an immutable map under OP_ID.
        final String opId = Activation.getOperationId();
        final ExecutionContext.ApplicationData appData = new ExecutionContext.ApplicationData(Collections.singletonMap(OP_ID, opId));
        final InvocationConfig invocationConfig = new InvocationConfig(new ExecutionContext(appData, null));
        return invocationConfig;
    }
}

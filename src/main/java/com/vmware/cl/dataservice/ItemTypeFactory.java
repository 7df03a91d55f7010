package com.vmware.cl.dataservice;

import com.vmware.cis.data.provider.ResourceModelTypes;

import java.util.List;

public class ItemTypeFactory {

    private static final String OVF_TEMPLATE = "com.vmware.content.type.ovf.OvfTemplate";

    /**
     * Creates an ItemType Query Handler
     *
     * @param querySpecResourceModelList
     *     the resource models of the query spec
     * @return an OVF template handler if the OVF template model is queried, otherwise a no-op handler
     */
    public static ItemTypeQueryHandler getItemTypeQueryHandler(List<String> querySpecResourceModelList) {
        // Matches the fully qualified model name exactly. A new handler is returned per call
        // because the OVF handler keeps per-query state.
        if (querySpecResourceModelList.contains(OVF_TEMPLATE)) {
            return new OvfTemplateQueryHandlerImpl();
        }
        return new NoOpQueryHandler();
    }

    /**
     * Handler for resource models with no arbitrary client-defined types or fields.
     */
    public static class NoOpQueryHandler implements ItemTypeQueryHandler {

        /**
         * Leaves the query spec and the result set untouched.
         */
        @Override
        public void bundleTypeProperties(ResourceModelTypes.QuerySpec querySpec) {
            // Empty implementation
        }

        @Override
        public void extractTypePropertiesInResultset(ResourceModelTypes.ResultSet rs, List<String> properties) {
        }
    }
}

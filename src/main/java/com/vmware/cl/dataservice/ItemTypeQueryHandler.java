package com.vmware.cl.dataservice;

import com.vmware.cis.data.provider.ResourceModelTypes;

import java.util.List;

/**
 * Query handler for resources with client-defined types.
 */
public interface ItemTypeQueryHandler {

    /**
     * Bundle the arbitrary type's fields.
     *
     * @param querySpec
     *     the query spec to adjust
     */
    public void bundleTypeProperties(ResourceModelTypes.QuerySpec querySpec);

    /**
     * Extract the arbitrary type's field from the actual result of the query
     *
     * @param rs
     *     the query result
     * @param properties
     *     the originally requested properties
     */
    public void extractTypePropertiesInResultset(ResourceModelTypes.ResultSet rs, List<String> properties);
}

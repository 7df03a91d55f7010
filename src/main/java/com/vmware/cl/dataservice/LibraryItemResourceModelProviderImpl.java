/*
 * Answers library item queries by rewriting the query spec before it runs and restoring the
 * requested property names afterwards. A property or filter ending in isSubscribed is redirected
 * to the library model's isSubscribed property, and the library model is added to the queried
 * models. A type handler chosen from the resource models then bundles OVF template properties.
 * After the inherited query service runs, the handler unbundles the results and the result set's
 * property list is reset to the client's original names.
 */
package com.vmware.cl.dataservice;

import com.vmware.cis.data.provider.ResourceModelProvider;
import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vsphere.dataprovider.impl.ResourceModelProviderImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LibraryItemResourceModelProviderImpl extends ResourceModelProviderImpl {

    private static final String LIBRARY_MODEL = "com.vmware.content.LibraryModel";
    private static final String ITEM_MODEL = "com.vmware.content.library.ItemModel";

    private static final String LIBRARY_PROP_IS_SUBSCRIBED = LIBRARY_MODEL + "/isSubscribed";
    private static final String IS_SUBSCRIBED = "isSubscribed";

    @Override
    public void query(ResourceModelTypes.QuerySpec querySpec, Map<String, ResourceModelProvider> allProviders,
            AsyncContext<ResourceModelTypes.ResultSet> asyncContext) {

        // Each index is -1 when absent, and only the first match is found, so a second
        // isSubscribed entry is left unchanged.
        int propIndex = indexOfIsSubscribedInPropertyList(querySpec);
        int filterIndex = indexOfIsSubscribedInFilterPredicateList(querySpec);
        boolean containsIsSubscribed = propIndex > -1 || filterIndex > -1;

        // Copied before any rewriting, so it keeps the client's names, including OVF template
        // properties that the handler removes below.
        List<String> originalPropertyList = new ArrayList<>(querySpec.getProperties());
        if (containsIsSubscribed) {
            addFullyQualifiedNameInQuerySpec(querySpec, ITEM_MODEL);
            replaceIsSubscribedPropertyInQuerySpec(querySpec, propIndex, filterIndex);
            addLibraryResourceModelToQuerySpec(querySpec);
        }


        // Bundle of the TypePropertyHandlers.
        ItemTypeQueryHandler itemTypeQueryHandler = ItemTypeFactory
                .getItemTypeQueryHandler(querySpec.getResourceModels());
        itemTypeQueryHandler.bundleTypeProperties(querySpec);

        // Build hibernate map and query.
        Map<String, Map<String, Properties>> hibernateMap =
                getHibernateMap(allProviders, querySpec.getResourceModels());
        ResourceModelTypes.ResultSet rs = this.queryService.query(querySpec, hibernateMap);

        // Transform the bundled type properties in the results back to the individually requested properties.
        itemTypeQueryHandler.extractTypePropertiesInResultset(rs, originalPropertyList);

        if (containsIsSubscribed) {
            // Puts back the client's names, e.g. an item isSubscribed property where the query
            // used "com.vmware.content.LibraryModel/isSubscribed"; values stay in place because
            // the rewrite changed names, not positions.
            replacePropertyInResultSet(rs, originalPropertyList);
        }
        asyncContext.setResult(rs);
    }

    private int indexOfIsSubscribedInFilterPredicateList(ResourceModelTypes.QuerySpec querySpec) {
        ResourceModelTypes.Filter filter = querySpec.getFilter();

        if (filter != null) {
            List<ResourceModelTypes.PropertyPredicate> predicateList = filter.getCriteria();

            for (int index = 0; index < predicateList.size(); index++) {
                // Matches by suffix, so any property name ending in isSubscribed counts, whatever
                // its model prefix.
                if (predicateList.get(index).getProperty().endsWith(IS_SUBSCRIBED)) {
                    return index;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    private int indexOfIsSubscribedInPropertyList(ResourceModelTypes.QuerySpec querySpec) {
        List<String> properties = querySpec.getProperties();
        for (int index = 0; index < properties.size(); index++) {
            if (properties.get(index).endsWith(IS_SUBSCRIBED)) {
                return index;
            }
        }

        return -1;
    }

    private void replaceIsSubscribedPropertyInQuerySpec(ResourceModelTypes.QuerySpec querySpec, int propIndex,
            int filterIndex) {
        List<String> properties = querySpec.getProperties();
        if (propIndex > -1) {
            // The name is replaced in place at the found index, which keeps the property's
            // position in the list.
            properties.set(propIndex, LIBRARY_PROP_IS_SUBSCRIBED);
        }

        if (filterIndex > -1) {
            ResourceModelTypes.Filter filter = querySpec.getFilter();
            List<ResourceModelTypes.PropertyPredicate> predicateList = filter.getCriteria();
            predicateList.get(filterIndex).setProperty(LIBRARY_PROP_IS_SUBSCRIBED);
        }
    }

    private void replacePropertyInResultSet(ResourceModelTypes.ResultSet rs, List<String> querySpecProperties) {
        rs.setProperties(querySpecProperties);
    }

    private ResourceModelTypes.QuerySpec addLibraryResourceModelToQuerySpec(ResourceModelTypes.QuerySpec querySpec) {
        List<String> resourceModels = querySpec.getResourceModels();
        // Mutates the spec's own list and sets it back; the returned spec is the same object.
        resourceModels.add(LIBRARY_MODEL);
        querySpec.setResourceModels(resourceModels);

        return querySpec;
    }

}

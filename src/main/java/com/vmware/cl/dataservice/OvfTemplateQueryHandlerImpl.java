/*
 * Hides individual OVF template properties from a query and rebuilds them from one bundled value.
 * bundleTypeProperties removes every property whose first path segment names a field of
 * OvfTemplate, remembers each removed property's original index and short name, and requests the
 * single ovfTemplate property instead. extractTypePropertiesInResultset then pops that struct
 * value off each result item and re-inserts the requested fields at their remembered positions.
 * The two instance fields carry this state between the calls, so bundleTypeProperties must run
 * first on the same instance.
 */
package com.vmware.cl.dataservice;

import com.google.common.base.CaseFormat;
import com.vmware.cis.data.provider.ResourceModelTypes;
import com.vmware.content.type.ovf.OvfTemplate;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OvfTemplateQueryHandlerImpl implements ItemTypeQueryHandler {

    private static final Logger logger = LoggerFactory.getLogger(OvfTemplateQueryHandlerImpl.class);

    private static final String OVF_TEMPLATE = "com.vmware.content.type.ovf.OvfTemplate";
    private static final String PROP_OVF_TEMPLATE = OVF_TEMPLATE + "/ovfTemplate";
    /**
     * Read once by reflection; names are compared against it case-insensitively in
     * isOvfTemplateProperty.
     */
    private static Field[] ovfTemplateFields = OvfTemplate.class.getDeclaredFields();

    // OVF
    private boolean hasOvfTemplateProperties = false;
    /**
     * Keyed by position in the client's property list, with keys inserted in ascending order,
     * which extraction relies on.
     */
    private Map<Integer, String> indexToSimpleNamesMap = null;

    @Override
    public void bundleTypeProperties(ResourceModelTypes.QuerySpec querySpec) {
        removeAllOvfTemplateProperties(querySpec);
        if (hasOvfTemplateProperties) {
            // Appended last, which is why extraction takes the last value of each item as the
            // template struct.
            addPropertyToQuerySpecProperties(querySpec, PROP_OVF_TEMPLATE);
        }
    }

    @Override
    public void extractTypePropertiesInResultset(ResourceModelTypes.ResultSet rs, List<String> properties) {
        if (hasOvfTemplateProperties) {
            addOvfTemplatePropertiesToResultSet(rs, properties);
        }
    }

    private void removeAllOvfTemplateProperties(ResourceModelTypes.QuerySpec querySpec) {
        int propertyIndex = 0;
        // Reset on each call and sized to the incoming property count.
        indexToSimpleNamesMap = new LinkedHashMap<Integer, String>(querySpec.getProperties().size());
        for (Iterator<String> iter = querySpec.getProperties().iterator(); iter.hasNext(); ) {
            String property = iter.next();
            String firstLevelPropertyName = getFirstLevelProperty(OVF_TEMPLATE, property);
            // Example: "com.vmware.content.library.ItemModel/name" yields the first segment
            // "com.vmware.content.library.ItemModel", which matches no OvfTemplate field, so the
            // property is kept.
            if (isOvfTemplateProperty(firstLevelPropertyName)) {
                iter.remove();
                hasOvfTemplateProperties = true;

                // Save the simplified names in a map for later use
                // "com.vmware.content.type.ovf.OvfTemplate/description" -> "description"
                indexToSimpleNamesMap.put(propertyIndex,
                        StringUtils.removeStart(property, OvfTemplateQueryHandlerImpl.OVF_TEMPLATE + "/"));
            }
            // Counts every property, removed or not, so keys are indices in the original list
            // rather than in the shrinking one.
            propertyIndex++;
        }
    }

    private void addOvfTemplatePropertiesToResultSet(ResourceModelTypes.ResultSet rs, List<String> properties) {
        for (ResourceModelTypes.ResourceItem item : rs.getItems()) {
            List<DataValue> propertyValues = item.getPropertyValues();

            // ovfTemplate was the one last property element we had added. Its corresponding value is the last
            // element. Remove it from the resultset.
            int propertyValueListSize = propertyValues.size();
            // Assumes every item holds at least the appended value; removing it first leaves the
            // values aligned with the remaining properties.
            DataValue value = propertyValues.remove(propertyValueListSize - 1);

            // A null value passes this check; the cast below then yields null, and each
            // re-inserted field is null.
            if (value != null && !(value instanceof StructValue)) {
                logger.error("The last element in resultset.item.propertyValues needs to be of type StructValue "
                        + "ovfTemplate" + "for extracting individual OvfTemplate properties.");
                throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.internal_server_error,
                        "Unknown element in resultset.");
            }

            StructValue ovfTemplateValue = (StructValue) value;

            // Add all the OvfTemplate properties back in the same order as they were supplied by the client.
            for (Map.Entry<Integer, String> entry : indexToSimpleNamesMap.entrySet()) {
                // Convert the simplified name of the property, e.g "lastModifiedDate", to its lower_underscore
                // field name, e.g "last_modified_date".
                String vapiFieldName = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, entry.getValue());
                // Inserting in ascending index order restores positions. Example: requesting [A,
                // Ovf/name, B, Ovf/description] queries [A, B, ovfTemplate]; values [a, b, t]
                // become [a, b], then [a, t.name, b], then [a, t.name, b, t.description].
                propertyValues.add(entry.getKey(), getFieldFromStructValue(vapiFieldName, ovfTemplateValue));
            }
        }
        // Replace querySpec.properties with result.properties that does not contain any of the OvfTemplate properties.
        rs.setProperties(properties);
    }

    /**
     * Navigates a structure field, e.g "a/b/c/d" and returns the field.
     *
     * @param fieldName
     *     the slash-separated field path
     * @param structure
     *     the structure to navigate
     * @return the field value, or null if the structure or an optional on the path is unset
     */
    private DataValue getFieldFromStructValue(String fieldName, StructValue structure) {
        if (structure == null) {
            return null;
        }
        // Every token but the last selects a nested struct; the last token is read from the struct
        // reached.
        StringTokenizer st = new StringTokenizer(fieldName, "/");
        int totalTokens = st.countTokens();
        for (int i = 0; i < totalTokens - 1; i++) {
            DataValue tmpValue = structure.getField(st.nextToken());
            // A set optional is unwrapped to its struct, an unset one ends the walk with null, and
            // any other type is rejected as an invalid query property.
            if ((tmpValue.getType() == DataType.STRUCTURE)) {
                structure = (StructValue) tmpValue;
            } else if (tmpValue.getType() == DataType.OPTIONAL && ((OptionalValue) tmpValue).isSet()) {
                structure = ((OptionalValue) tmpValue).getStruct();
            } else if ((tmpValue.getType() == DataType.OPTIONAL) && !((OptionalValue) tmpValue).isSet()) {
                return null;
            } else {
                logger.error("The field {} could not be extracted from {}", fieldName, structure);
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_argument,
                        "QuerySpec.Property:" + fieldName);
            }

        }
        return structure.getField(st.nextToken());
    }

    private boolean isOvfTemplateProperty(String simplePropertyName) {
        for (Field field : ovfTemplateFields) {
            if (field.getName().equalsIgnoreCase(simplePropertyName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Strips the class prefix and keeps the first segment, so
     * "com.vmware.content.type.ovf.OvfTemplate/foo/bar" gives "foo"; without that prefix, the text
     * before the first slash is returned.
     */
    private String getFirstLevelProperty(String className, String property) {
        property = StringUtils.removeStart(property, className + "/");
        return StringUtils.substringBefore(property, "/");
    }

    private void addPropertyToQuerySpecProperties(ResourceModelTypes.QuerySpec querySpec, String property) {
        querySpec.getProperties().add(property);
    }
}

package com.vmware.cl.validators;

import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStoreValidatorUtil {

   private static Logger logger = LoggerFactory.getLogger(DataStoreValidatorUtil.class);

   private static final String DATASTORE_BROWSER_REFERENCE = "Datastore/browser";
   private static final String DATASTORE_REFERENCE = "Datastore/summary/datastore";
   private static final String DATASTORE_PATH_PREFIX = "ds://";
   private static final String DATASTORE_NAME = "Datastore/name";
   private static final String DATASTORE_URL = "Datastore/info/url";
   private static final String RESOURCE_MODEL_DATASTORE = "Datastore";
   private static final String REFERENCE_VALUE = "value";

   /**
    * Get the datastore reference of the moref given a fileUri
    *
    * @param fileUri
    *        - file path
    */
   public static URI getDatastoreId(ResourceModelClient client, URI fileUri) {

      // A null result means the path had fewer than four segments, and the error reports the
      // caller's URI rather than the built URL.
      String fileUriStr = toDatastoreUri(fileUri);

      if (fileUriStr == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_datastore_directory_path,
               fileUri);
      }

      // Create the filter that only has one criteria: the datastore url
      com.vmware.cis.data.ResourceModelTypes.Filter filter = new com.vmware.cis.data.ResourceModelTypes.Filter();
      com.vmware.cis.data.ResourceModelTypes.PropertyPredicate propertyPredicate = new com.vmware.cis.data.ResourceModelTypes.PropertyPredicate();
      propertyPredicate.setProperty(DATASTORE_URL);
      propertyPredicate.setOperator(ResourceModelTypes.PropertyPredicate.ComparisonOperator.EQUAL);
      propertyPredicate.setComparableValue(new StringValue(fileUriStr));
      filter.setCriteria(Collections.singletonList(propertyPredicate));

      // Create the query that contains the filter and the properties (references) that we need
      // to fetch
      ResourceModelTypes.QuerySpec querySpec = new ResourceModelTypes.QuerySpec();
      querySpec.setFilter(filter);
      // The datastore reference must stay first in this list, because the id is read from the
      // first property value; the other properties are fetched but not read here.
      querySpec.setProperties(Arrays.asList(DATASTORE_REFERENCE, DATASTORE_BROWSER_REFERENCE,
            DATASTORE_NAME, DATASTORE_URL));
      querySpec.setResourceModels(Collections.singletonList(RESOURCE_MODEL_DATASTORE));

      ResourceModelTypes.ResultSet resultSet = client.query(querySpec);

      if (CollectionUtils.isEmpty(resultSet.getItems())) {
         logger.error("Datastore could not be found with the specified uri {} ", fileUriStr);
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_datastore_directory_path,
               fileUri);
      }
      // Only the first matching item is used, so if several datastores shared a URL the choice
      // would follow the result order.
      DataValue datastoreValue = resultSet.getItems().get(0).getPropertyValues().get(0);
      StructValue datastoreReferenceStruct = (StructValue) datastoreValue.copy();

      String datastoreId = datastoreReferenceStruct.getString(REFERENCE_VALUE);
      return URI.create(datastoreId);
   }

   private static String toDatastoreUri(URI fileUri) {

      String dsUri = DATASTORE_PATH_PREFIX;

      String[] pathSegments = fileUri.getPath().split("/");

      if (pathSegments.length < 4) {
         logger.error("Data store fileUri path {} is not valid", fileUri.toString());
         return null;
      }

      for (int i = 0; i < 4; i++) {
         dsUri += pathSegments[i] + "/";
      }

      logger.debug("Data store fileUri path {}", dsUri);
      return dsUri;
   }
}

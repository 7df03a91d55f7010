/*
 * Checks metadata lists on create, and checks keys named for deletion against the keys
 * MetadataRepository holds for the entity. Create rejects an empty list, and rejects keys that are
 * empty, longer than 256 characters or repeated, and values longer than 2048 characters, all as
 * InvalidArgument. Delete raises NotFound for an unknown key.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.metadata.Metadata;
import com.vmware.cl.repositories.MetadataRepository;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetadataValidator extends BaseValidator {

    @Autowired
    private MetadataRepository metadataRepo;

    /**
     * A null list means there is nothing to check, but an empty list is an error.
     */
    public void validateCreate(List<Metadata> entityMetadata) {
        if (entityMetadata == null) {
            return;
        }
        if (entityMetadata.isEmpty()) {
            throw VapiErrorBuilder
                    .build(InvalidArgument.class, MessageKeys.invalid_metadata_list_empty);
        }
        Set<String> keys = new HashSet<>();
        for (Metadata metadata : entityMetadata) {
            String key = metadata.getKey();
            validateRequired(key, "key");
            validate(key);
            if (StringUtils.isEmpty(key)) {
                throw VapiErrorBuilder
                        .build(InvalidArgument.class, MessageKeys.invalid_metadata_key_empty);
            }

            final int MAX_LENGTH_KEY = 256;
            if (key.length() > MAX_LENGTH_KEY) {
                throw VapiErrorBuilder
                        .build(InvalidArgument.class, MessageKeys.string_too_long, "metadata key",
                                MAX_LENGTH_KEY);
            }
            // HashSet.add returns false for a repeated key; matching is exact, so "a" and "A"
            // count as different keys.
            if (!keys.add(key)) {
                throw VapiErrorBuilder
                        .build(InvalidArgument.class, MessageKeys.invalid_metadata_duplicate_keys, key);
            }
            String value = metadata.getValue();
            // A null value is allowed and skips the value checks.
            if (value == null) {
                continue;
            }
            validate(value);
            final int MAX_LENGTH_VALUE = 2048;
            if (value.length() > MAX_LENGTH_VALUE) {
                throw VapiErrorBuilder
                        .build(InvalidArgument.class, MessageKeys.string_too_long, "metadata value",
                                MAX_LENGTH_VALUE);
            }
        }
    }

    public void validateDelete(URI publicEntityId, List<String> keys) {
        // For entities whose public and internal IDs are the same.
        validateDelete(publicEntityId, publicEntityId, keys);
    }

    public void validateDelete(URI publicEntityId, URI internalEntityId, List<String> keys) {
        if (keys == null) {
            return;
        }
        // Keys are looked up once by the internal ID, but the error reports the public ID. A null
        // or empty keys list passes, and a key repeated in the request passes each time.
        List<String> existingKeys = metadataRepo.findKeysByEntityId(internalEntityId);
        for (String key : keys) {
            validateRequired(key, "key");
            validate(key);
            if (!existingKeys.contains(key)) {
                throw VapiErrorBuilder
                        .build(NotFound.class, MessageKeys.metadata_key_not_found, key, publicEntityId);
            }
        }
    }
}

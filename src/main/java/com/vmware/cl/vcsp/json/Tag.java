/*
 * Names the JSON properties the protocol code reads and writes. asJsonString derives each property
 * name from the constant, and fromString maps a property name back to its constant through a table
 * built once at class load.
 */
package com.vmware.cl.vcsp.json;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Enum representing JSON parsing Tag
 *
 */
public enum Tag {
    CAPABILITIES, VCSP_VERSION, CODE, CREATED, DESCRIPTION, ETAG, VERSION, FILES, GENERATE_IDS, HREF, HREFS, HAS_EULA, HASH, HASH_ALGORITHM, ID, ITEMS, ITEMS_HREF, ITEM_TYPE, KIND, MESSAGE, NAME, PARSE_OVF, PROGRESS, PROPERTIES, REPRESENTATION, SELF_HREF, SIZE, STATUS, TARGET, TRANSFER_IN, TRANSFER_OUT, TRANSFERRED_BYTES, TYPE, UPDATED, CACHE_STATUS, VMS, METADATA, DOMAIN, KEY, VALUE, VISIBILITY, MAINTENANCE_MESSAGE, CONTENT_VERSION, SREFS, METADATA_GENERATION_NUM, GENERATION_NUM, DETAILED_MESSAGE;

    private static final Map<String, Tag> json2Tag;

    static {
        json2Tag = Maps.newHashMap();
        for (Tag tag : values()) {
            json2Tag.put(tag.asJsonString(), tag);
        }
    }

    /**
     * Lowercases each letter and drops each underscore, keeping the letter after it upper case:
     * SELF_HREF gives s,e,l,f, then '_' is skipped and 'H' kept, then r,e,f, so "selfHref".
     */
    public String asJsonString() {
        StringBuilder sb = new StringBuilder();
        int length = name().length();
        char c;
        for (int i = 0; i < length; i++) {
            c = name().charAt(i);
            if (c == '_' && i + 1 < length) {
                c = name().charAt(++i);
            } else {
                c = Character.toLowerCase(c);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static Tag fromString(String jsonString) {
        return json2Tag.get(jsonString);
    }

}

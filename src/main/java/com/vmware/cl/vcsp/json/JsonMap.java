/*
 * Stores JSON object properties in insertion order and reads them back by Tag paths. add drops
 * null values and keeps Booleans, Numbers, Dates, Collections, Maps and object arrays as they are,
 * storing anything else as its toString text. getValue walks nested JsonMaps for every key but the
 * last and casts the final value. It raises InvalidElementType when a step is not a JsonMap or the
 * cast fails. getString, getJsonList, getLong and the two header accessors all read through it.
 */
package com.vmware.cl.vcsp.json;

import com.vmware.vapi.std.errors.InvalidElementType;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map<String,Object> which its keys are a JSON property
 */
public class JsonMap extends LinkedHashMap<String, Object> implements JsonObject {

    private static final Logger logger = LoggerFactory.getLogger(JsonMap.class);

    private static final Class<?>[] KNOWN_TYPES = { Boolean.class, Number.class, Date.class, Collection.class,
            Map.class, Object[].class };

    public JsonMap() {
        super();
    }

    /**
     * Entries are copied with putAll, so they skip the conversion that add applies, and null
     * values are kept.
     */
    public JsonMap(Map<String, Object> map) {
        super();
        this.putAll(map);
    }

    public JsonMap add(Tag key, Object value) {
        return add(key.asJsonString(), value);
    }

    /**
     * A null value puts nothing and leaves any earlier entry under the key in place; returning
     * this allows chained calls.
     */
    public JsonMap add(String key, Object value) {
        if (value != null) {
            this.put(key, convertValue(value));
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <V> V getValue(Tag... keys) {
        V result = (V) getValue(Object.class, keys);
        return result;
    }

    @SuppressWarnings("unchecked")
    public <V> V getValue(Class<V> expectedClass, Tag... keys) {
        int length = keys.length;
        if (length == 0) {
            throw new IllegalArgumentException();
        }
        JsonMap currentMap = this;
        // walk down the nested maps for all keys but the last one
        for (int i = 0; i < keys.length - 1; i++) {
            Tag key = keys[i];
            Object value = currentMap.get(key.asJsonString());
            if (value instanceof JsonMap) {
                currentMap = (JsonMap) value;
            } else {
                logger.error("Nested structure is not a JsonMap for " + key + ". It is a: "
                        + (value == null ? null : value.getClass()));
                throw new InvalidElementType();
            }
        }
        Object value = currentMap.get(keys[length - 1].asJsonString());
        try {
            return (V) expectedClass.cast(value);
        } catch (ClassCastException e) {
            logger.error("Excpected class: " + expectedClass + ", got: " + value.getClass());
            throw new InvalidElementType();
        }
    }

    public String getString(Tag... keys) {
        return getValue(String.class, keys);
    }

    @SuppressWarnings("unchecked")
    public List<JsonMap> getJsonList(Tag... keys) {
        List<JsonMap> list = getValue(List.class, keys);
        if (list != null) {
            for (Object obj : list) {
                if (!(obj instanceof JsonMap)) {
                    logger.error("List should only contain json, it contains: " + obj.getClass());
                    throw new InvalidElementType();
                }
            }
        }
        return list;
    }

    /**
     * An Integer is widened to Long, null stays null, and any other value is cast straight to
     * Long.
     */
    public Long getLong(Tag... keys) {
        Object obj = getValue(keys);
        if (obj == null) {
            return null;
        } else if (obj instanceof Integer) {
            return Long.valueOf(((Integer) obj).longValue());
        } else {
            return (Long) obj;
        }
    }

    @Override
    public String getEtagHeaderValue() {
        return getValue(Tag.VERSION);
    }

    @Override
    public String getLocationHeaderValue() {
        return getValue(Tag.SELF_HREF);
    }

    private Object convertValue(Object value) {
        for (Class<?> cls : KNOWN_TYPES) {
            if (cls.isInstance(value)) {
                return value;
            }
        }
        return value.toString();
    }
}

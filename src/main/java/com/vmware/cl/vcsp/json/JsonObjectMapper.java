/*
 * Builds an ObjectMapper bean with one module. Under it, JSON objects deserialized as untyped
 * values come back as JsonMap instead of plain maps, and Date values are written with
 * JsonDateSerializer.
 */
package com.vmware.cl.vcsp.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JsonObjectMapper {

    @Bean
    public ObjectMapper objectMapper() {
        SimpleModule simpleModule = new SimpleModule("vcsp", new Version(1, 0, 0, "", "", ""));
        // deserializes plain JSON objects as JsonMap instances
        JsonDeserializer<Object> deserializer = new UntypedObjectDeserializer(null, null) {

            private static final long serialVersionUID = 1L;

            @Override
            protected Object mapObject(JsonParser jp, DeserializationContext ctxt) throws IOException,
                    JsonProcessingException {
                // The parent builds the map from the parser; only the result type is changed here.
                Object object = super.mapObject(jp, ctxt);
                Class<? extends Object> mapClass = object.getClass();
                // The exact-class test wraps only plain LinkedHashMap results; any other map type,
                // JsonMap included, passes through unchanged.
                if (Map.class.isAssignableFrom(mapClass) && mapClass.equals(LinkedHashMap.class)) {
                    object = new JsonMap((Map) object);
                }
                return object;
            }

        };
        // Registered for Object.class, so it is used wherever Jackson deserializes into type
        // Object.
        simpleModule.addDeserializer(Object.class, deserializer);
        simpleModule.addSerializer(Date.class, new JsonDateSerializer());
        ObjectMapper om = new ObjectMapper();
        // registerModule returns the same mapper, now carrying the module.
        return om.registerModule(simpleModule);
    }
}

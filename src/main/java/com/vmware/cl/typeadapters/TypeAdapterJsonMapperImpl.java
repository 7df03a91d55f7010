/*
 * Serializes and deserializes vAPI structures with one shared Jackson ObjectMapper. After
 * construction, init registers a module that writes every ApiEnumeration as the JSON string of its
 * name(). toJson and fromJson then delegate to the mapper and turn an IOException into a logged
 * null result.
 */
package com.vmware.cl.typeadapters;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Mapper for Type Adapter SDK classes.
 */
@Service("typeAdapterJsonMapper")
public class TypeAdapterJsonMapperImpl implements TypeAdapterJsonMapper {

    /**
     * Writes an enumeration as a bare JSON string; for example, a value whose name() is ON becomes
     * "ON".
     */
    private static class ApiEnumerationSerializer extends JsonSerializer<ApiEnumeration> {

        @Override
        public void serialize(ApiEnumeration apiEnum,
                              JsonGenerator jgen,
                              SerializerProvider provider
        ) throws IOException, JsonGenerationException {
            jgen.writeString(apiEnum.name());
        }
    }
    private static final Logger logger = LoggerFactory.getLogger(TypeAdapterJsonMapperImpl.class);
    private ObjectMapper mapper = new ObjectMapper();

    @PostConstruct
    public void init() {
        SimpleModule module = new SimpleModule("customModule", new Version(1, 0, 0, "", "", ""));
        module.addSerializer(ApiEnumeration.class, new ApiEnumerationSerializer());
        mapper.registerModule(module);
    }

    @Override
    public String toJson(Structure structure) {
        // A null structure yields an empty JSON object rather than the text null.
        if (structure == null) {
            return "{}";
        }

        String json = null;
        try {
            json = mapper.writeValueAsString(structure);
        } catch (IOException e) {
            logger.error("unable to convert structure {} to json", structure, e);
        }
        return json;
    }

    @Override
    public <T extends Structure> T fromJson(Class<T> structureClass, String json) {
        // Returns null for malformed JSON or JSON that does not fit the class, so callers must
        // check the result.
        try {
            return mapper.readValue(json, structureClass);
        } catch (IOException e) {
            logger.error("Unable to de-serialize json {} to an {} class", json, structureClass, e);
            return null;
        }
    }

}

/*
 * Lets Spring read request bodies into, and write responses from, any JsonObject type by
 * delegating to the injected ObjectMapper. Only the target class decides support, for every media
 * type. Writing keeps a content type that is already set and pretty-prints the JSON as UTF-8.
 */
package com.vmware.cl.vcsp.json;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Component;

@Component("jsonMessageConverter")
public class JsonMessageConverter implements HttpMessageConverter<JsonObject> {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public boolean canRead(Class<?> clazz, MediaType mediaType) {
        // The media type is ignored, so support depends only on whether clazz is a JsonObject
        // type; canWrite uses the same test.
        return JsonObject.class.isAssignableFrom(clazz);
    }

    @Override
    public boolean canWrite(Class<?> clazz, MediaType mediaType) {
        return canRead(clazz, mediaType);
    }

    @Override
    public List<MediaType> getSupportedMediaTypes() {
        return Collections.singletonList(MediaType.ALL);
    }

    @Override
    public JsonObject read(Class<? extends JsonObject> clazz, HttpInputMessage inputMessage) throws IOException {
        return objectMapper.readValue(inputMessage.getBody(), clazz);
    }

    @Override
    public void write(JsonObject jsonObject, MediaType contentType, HttpOutputMessage outputMessage)
            throws IOException {
        // An existing Content-Type header wins over the negotiated contentType.
        if (outputMessage.getHeaders().getContentType() == null) {
            outputMessage.getHeaders().setContentType(contentType);
        }
        JsonGenerator jsonGenerator = objectMapper.getFactory()
                .createGenerator(outputMessage.getBody(), JsonEncoding.UTF8);
        // Each write gets its own DefaultPrettyPrinter, so responses are indented.
        jsonGenerator.setPrettyPrinter(new DefaultPrettyPrinter());
        objectMapper.writeValue(jsonGenerator, jsonObject);
    }
}

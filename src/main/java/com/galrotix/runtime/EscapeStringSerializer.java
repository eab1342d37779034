package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes each String as a JSON string, escaped by Gson, so it parses back to the exact text.
 */
public class EscapeStringSerializer implements JsonSerializer<String> {

    @Override
    public JsonElement serialize(String value, Type typeOfSrc, JsonSerializationContext context) {
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }
}

/*
 * Writes a UnityResultMessage as an object with the keys "section", "method", "data" and "error",
 * in that order.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UnityResultMessageSerializer implements JsonSerializer<UnityResultMessage> {

    public UnityResultMessageSerializer() {
    }

    @Override
    public JsonElement serialize(UnityResultMessage value, Type typeOfSrc, JsonSerializationContext context) {

        final JsonObject jsonObject = new JsonObject();
        // Every field goes through the context, so the adapters registered in toJson handle the
        // strings, the payload and the error. Null fields become JSON null.
        jsonObject.add("section", context.serialize(value.section));
        jsonObject.add("method", context.serialize(value.method));
        jsonObject.add("data", context.serialize(value.data));
        jsonObject.add("error", context.serialize(value.error));
        return jsonObject;
    }
}

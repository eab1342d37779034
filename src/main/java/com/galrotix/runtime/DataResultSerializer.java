/*
 * Turns a DataResult into a JSON object with one property per map entry, serializing each value
 * through the context.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class DataResultSerializer<T> implements JsonSerializer<DataResult<T>> {

    @Override
    public JsonElement serialize(DataResult<T> value, Type typeOfSrc, JsonSerializationContext context) {
        // A null map yields a null element instead of an empty object.
        if (value.data == null) {
            return null;
        }

        final JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, T> data : value.data.entrySet()) {
            String key = data.getKey();
            T object = data.getValue();

            // Going through the context lets adapters registered on the outer Gson apply to each
            // value.
            jsonObject.add(key, context.serialize(object));
        }

        return jsonObject;
    }
}

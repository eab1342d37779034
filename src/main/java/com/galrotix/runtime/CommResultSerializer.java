/*
 * Writes a CommResult as an object with numeric "status" and "type" fields and a nested "data"
 * object that holds the map's entries.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class CommResultSerializer implements JsonSerializer<CommResult> {

    public CommResultSerializer() {
    }

    @Override
    public JsonElement serialize(CommResult value, Type typeOfSrc, JsonSerializationContext context) {

        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("status", value.connectionStatus.getValue());
        jsonObject.addProperty("type", value.connectionType.getValue());

        final JsonObject jsonDataObject = new JsonObject();
        // Entries come out in the sorted map's key order. A null status, type or data map throws
        // NullPointerException before anything is returned.
        for (Map.Entry<String, String> data : value.data.entrySet()) {
            String key = data.getKey();
            String values = data.getValue();

            jsonDataObject.add(key, context.serialize(values));
        }

        jsonObject.add("data", jsonDataObject);
        return jsonObject;
    }
}

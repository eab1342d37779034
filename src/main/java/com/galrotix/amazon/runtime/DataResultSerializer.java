/*
 * Turns a DataResult into a JSON object with one member per map entry, in the map's sorted key
 * order. Each value is serialized through the Gson context, so other adapters registered on that
 * Gson instance apply to it.
 */
package com.galrotix.amazon.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class DataResultSerializer<T> implements JsonSerializer<DataResult<T>>
{
    @Override
    public JsonElement serialize( DataResult<T> message, Type type, JsonSerializationContext context )
    {
        // Null data is written as null, not as an empty object.
        if(message.data == null)
        {
            return null;
        }
        JsonObject jsonObj = new JsonObject();
        for ( Map.Entry<String, T> entry : message.data.entrySet() )
        {
            // A null map value becomes JSON null.
            jsonObj.add( entry.getKey(), context.serialize( entry.getValue() ) );
        }
        return jsonObj;
    }
}

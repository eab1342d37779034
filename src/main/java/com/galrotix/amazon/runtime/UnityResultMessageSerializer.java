/*
 * Writes a UnityResultMessage as a JSON object with section, method, data and error, in that
 * order. Each field is handed to the context, so when UnityResultMessage.toJson runs, strings,
 * DataResult and RuntimeCompletionError go through the adapters it registers.
 */
package com.galrotix.amazon.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UnityResultMessageSerializer implements JsonSerializer<UnityResultMessage>
{
    @Override
    public JsonElement serialize( UnityResultMessage message, Type type, JsonSerializationContext context )
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add( "section", context.serialize( message.section ) );
        jsonObject.add( "method", context.serialize( message.method ) );
        jsonObject.add( "data", context.serialize( message.data ) );
        jsonObject.add( "error", context.serialize( message.error ) );
        return jsonObject;
    }
}

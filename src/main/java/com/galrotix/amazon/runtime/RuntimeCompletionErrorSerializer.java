/*
 * Writes a RuntimeCompletionError as a JSON object with type, message and statusCode, in that
 * fixed order.
 */
package com.galrotix.amazon.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RuntimeCompletionErrorSerializer implements JsonSerializer<RuntimeCompletionError>
{
    @Override
    public JsonElement serialize( RuntimeCompletionError message, Type type, JsonSerializationContext context )
    {
        JsonObject dataObject = new JsonObject();
        dataObject.add( "type", context.serialize( message.type ) );
        // The message goes through the context, so a String adapter registered on the Gson
        // instance applies to it, and a null message becomes JSON null.
        dataObject.add( "message", context.serialize( message.message ) );
        dataObject.add( "statusCode", context.serialize( message.statusCode ) );
        return dataObject;
    }
}

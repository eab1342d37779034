/*
 * Writes a RuntimeCompletionError as an object with the keys "type", "message" and "statusCode".
 * The key names are spelled out here and do not follow the field names.
 */
package com.galrotix.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RuntimeCompletionErrorSerializer implements JsonSerializer<RuntimeCompletionError> {

	public RuntimeCompletionErrorSerializer() {
	}

	@Override
	public JsonElement serialize(RuntimeCompletionError value, Type typeOfSrc, JsonSerializationContext context) {

		final JsonObject jsonObject = new JsonObject();
		jsonObject.add("type", context.serialize(value.type));
		// A null message becomes JsonNull through the context instead of being skipped here.
		jsonObject.add("message", context.serialize(value.message));
        jsonObject.add("statusCode", context.serialize(value.statusCode));
		return jsonObject;
	}
}

/*
 * Bundles a section name, a method name, an optional data payload and an optional error into one
 * message and renders it as JSON. toJson registers custom serializers for the message, the
 * payload, the error and every String. The output shape therefore comes from those serializers,
 * not from Gson's field reflection.
 */
package com.galrotix.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UnityResultMessage<T> {
    public String section; 
    public String method;
    public DataResult<T> data;
    public RuntimeCompletionError error;

    /**
     * data is a raw DataResult, so a payload of any type is accepted without a cast.
     */
    public UnityResultMessage(String section, String method, DataResult data, RuntimeCompletionError error) {
    	this.section = section; 
    	this.method = method;
    	this.data = data;
    	this.error = error;
    }

    public UnityResultMessage(String section, String method, DataResult data) {
    	this.section = section; 
    	this.method = method;
    	this.data = data;
    	this.error = null;
    }

    public String toJson() {
    	GsonBuilder builder = new GsonBuilder();
    	builder.registerTypeAdapter(String.class, new EscapeStringSerializer());
    	builder.registerTypeAdapter(UnityResultMessage .class, new UnityResultMessageSerializer());
    	builder.registerTypeAdapter(DataResult.class, new DataResultSerializer<T>());
    	builder.registerTypeAdapter(RuntimeCompletionError.class, new RuntimeCompletionErrorSerializer());

    	// Without this, "data" and "error" would be dropped rather than written as null when they
    	// are absent.
    	builder.serializeNulls();
    	Gson gson = builder.create();
    	String json = gson.toJson(this);

        return json;
    }
}

/*
 * Carries a result for a named section and method, with optional data and error, and turns it into
 * JSON text. toJson builds a new Gson on every call, with custom serializers for the message, its
 * data, its error and all strings, so nested values pass through those adapters.
 */
package com.galrotix.amazon.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UnityResultMessage<T>
{
    public String section;
    public String method;
    public DataResult<T> data;
    public RuntimeCompletionError error;

    public UnityResultMessage( String section, String method, DataResult data, RuntimeCompletionError error )
    {
        this.section = section;
        this.method  = method;
        this.data = data;
        this.error   = error;
    }
    /**
     * Form for a success result, with the error left null.
     */
    public UnityResultMessage( String section, String method, DataResult data )
    {
        this.section = section;
        this.method  = method;
        this.data = data;
        this.error   = null;
    }

    public String toJson()
    {
        // Each adapter is registered for an exact class, so the generic DataResult and
        // UnityResultMessage match by their raw class and subclasses would not use them.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter( String.class, new EscapeStringSerializer() );
        gsonBuilder.registerTypeAdapter( UnityResultMessage.class, new UnityResultMessageSerializer() );
        gsonBuilder.registerTypeAdapter( DataResult.class, new DataResultSerializer<>() );
        gsonBuilder.registerTypeAdapter( RuntimeCompletionError.class, new RuntimeCompletionErrorSerializer() );
        // A null section, method, data or error is written as null, not left out.
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        return gson.toJson( this );
    }
}

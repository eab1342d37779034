/*
 * Holds an error's int type code, its message text and an int status code as public fields for
 * JSON output.
 */
package com.galrotix.amazon.runtime;

public class RuntimeCompletionError
{
    /**
     * Named int codes 0 to 4; the type field is a plain int, so any value fits in it.
     */
    public class ErrorCodeEnum
    {
        public final static int None                 = 0;
        public final static int ProviderNotInitialized = 1;
        public final static int ProviderNotAvailable = 2;
        public final static int Error                 = 3;
        public final static int NativeError           = 4;
    }

    public int type;
    public String message;
    public int statusCode;

    public RuntimeCompletionError( int type, String message, int statusCode )
    {
        this.type       = type;
        this.message    = message;
        this.statusCode = statusCode;
    }
}

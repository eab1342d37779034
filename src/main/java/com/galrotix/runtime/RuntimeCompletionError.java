/*
 * Carries an error category, a message and a status code for a failed call.
 */
package com.galrotix.runtime;

public class RuntimeCompletionError {

	public RuntimeCompletionError(int type, String message, int statusCode) {
		this.type = type;
		this.message = message;
		this.statusCode = statusCode;
	}

	/**
	 * These are plain int constants rather than a Java enum, so they fit the int type field; the
	 * constructor does not check them.
	 */
	public class ErrorCodeEnum {
		public static final int None = 0;
		public static final int ProviderNotInitialized = 1;
		public static final int ProviderNotAvailable = 2;
		public static final int Error = 3;
		public static final int NativeError = 4;
    }

	public int type;
	public String message;
	public int statusCode; 
}

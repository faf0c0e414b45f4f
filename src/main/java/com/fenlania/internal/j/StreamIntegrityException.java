/*
 * Reports a streaming HMAC mismatch as an IOException rather than a CryptorException, so it can be
 * thrown from stream methods that already declare IOException.
 */
package com.fenlania.internal.j;

import java.io.IOException;

/**
 * Thrown when the streaming HMAC doesn't match the data.
 */
public class StreamIntegrityException extends IOException {
	
	private static final long serialVersionUID = 1L;
	
	public StreamIntegrityException () {
	}
	
	public StreamIntegrityException (String detailMessage) {
		super (detailMessage);
	}
	
	public StreamIntegrityException (Throwable throwable) {
		super (throwable);
	}
	
	public StreamIntegrityException (String detailMessage, Throwable throwable) {
		super (detailMessage, throwable);
	}
}

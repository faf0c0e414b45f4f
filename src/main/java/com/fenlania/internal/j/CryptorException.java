/*
 * Base checked exception for this package; each constructor only passes an optional message and/or
 * cause on to Exception, and InvalidHMACException keeps the same four shapes.
 */
package com.fenlania.internal.j;

/**
 * Thrown for most general exceptions in the library.
 */
public class CryptorException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public CryptorException () {
	}
	
	public CryptorException (String detailMessage) {
		super (detailMessage);
	}
	
	public CryptorException (Throwable throwable) {
		super (throwable);
	}
	
	public CryptorException (String detailMessage, Throwable throwable) {
		super (detailMessage, throwable);
	}
}

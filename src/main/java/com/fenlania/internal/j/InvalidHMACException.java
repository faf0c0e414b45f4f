package com.fenlania.internal.j;

/**
 * Thrown if there was a problem with the HMAC on decryption, most likely the
 * password or HMAC key was invalid or data was truncated.
 */
public class InvalidHMACException extends CryptorException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * This extends CryptorException, so catching CryptorException also catches HMAC failures.
	 * Catch this type first to tell them apart.
	 */
	public InvalidHMACException () {
	}
	
	public InvalidHMACException (String detailMessage) {
		super (detailMessage);
	}
	
	public InvalidHMACException (Throwable throwable) {
		super (throwable);
	}
	
	public InvalidHMACException (String detailMessage, Throwable throwable) {
		super (detailMessage, throwable);
	}
}

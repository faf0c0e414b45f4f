/*
 * Wraps jncryptor's AES-256 cryptor behind this package's JNCryptor interface. Each method
 * forwards its arguments unchanged to the wrapped instance; if the library throws, the exception
 * is rethrown through convert. Callers therefore catch only this package's exception types, and
 * HMAC failures stay distinguishable. The PBKDF iteration getter and setter act on the wrapped
 * instance's state.
 */
package com.fenlania.internal.j;

import org.cryptonode.jncryptor.PasswordKey;

import javax.crypto.SecretKey;

/**
 * AES-256 {@link JNCryptor}: hands on to jncryptor's own implementation and turns its
 * exceptions into this package's.
 */
public class AES256JNCryptor implements JNCryptor {

	/**
	 * The library cryptor that every call is delegated to; it also holds the iteration count.
	 */
	private final org.cryptonode.jncryptor.AES256JNCryptor cryptor;

	/**
	 * The iteration count is the PBKDF round count used when a key is derived from a password;
	 * TRRequest passes 10000.
	 */
	public AES256JNCryptor (int iterations) {
		cryptor = new org.cryptonode.jncryptor.AES256JNCryptor(iterations);
	}

	/**
	 * Keeps the message and cause. The HMAC case is tested first because the library's
	 * InvalidHMACException is itself a CryptorException and would otherwise fall into the general
	 * case.
	 */
	private static CryptorException convert (org.cryptonode.jncryptor.CryptorException e) {
		if (e instanceof org.cryptonode.jncryptor.InvalidHMACException) {
			return new InvalidHMACException(e.getMessage(), e);
		}
		return new CryptorException(e.getMessage(), e);
	}

	@Override
	public SecretKey keyForPassword (char[] password, byte[] salt) throws CryptorException {
		try {
			return cryptor.keyForPassword(password, salt);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public PasswordKey getPasswordKey (char[] password) throws CryptorException {
		try {
			return cryptor.getPasswordKey(password);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public byte[] encryptData (byte[] plaintext, PasswordKey encryptionKey, PasswordKey hmacKey) throws CryptorException {
		try {
			return cryptor.encryptData(plaintext, encryptionKey, hmacKey);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public byte[] encryptData (byte[] plaintext, char[] password, byte[] encryptionSalt, byte[] hmacSalt, byte[] iv) throws CryptorException {
		try {
			return cryptor.encryptData(plaintext, password, encryptionSalt, hmacSalt, iv);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public byte[] decryptData (byte[] ciphertext, char[] password) throws CryptorException {
		try {
			return cryptor.decryptData(ciphertext, password);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public byte[] decryptData (byte[] ciphertext, SecretKey encryptionKey, SecretKey hmacKey) throws CryptorException {
		try {
			return cryptor.decryptData(ciphertext, encryptionKey, hmacKey);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public byte[] encryptData (byte[] plaintext, char[] password) throws CryptorException {
		try {
			return cryptor.encryptData(plaintext, password);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public byte[] encryptData (byte[] plaintext, SecretKey encryptionKey, SecretKey hmacKey) throws CryptorException {
		try {
			return cryptor.encryptData(plaintext, encryptionKey, hmacKey);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw convert(e);
		}
	}

	@Override
	public int getVersionNumber () {
		return cryptor.getVersionNumber();
	}

	@Override
	public void setPBKDFIterations (int iterations) {
		cryptor.setPBKDFIterations(iterations);
	}

	@Override
	public int getPBKDFIterations () {
		return cryptor.getPBKDFIterations();
	}
}

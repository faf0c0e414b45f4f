package com.fenlania.internal.j;

import org.cryptonode.jncryptor.PasswordKey;

import javax.crypto.SecretKey;

/**
 * Encryption interface.
 */

public interface JNCryptor {
	/**
	 * Returns a SecretKey for the given password and a previously-generated salt.
	 */
	public SecretKey keyForPassword (final char[] password, final byte[] salt) throws CryptorException;
	
	/**
	 * Unlike keyForPassword, no salt is passed in; the returned PasswordKey carries the salt it
	 * was made with.
	 */
	public PasswordKey getPasswordKey (final char[] password) throws CryptorException;
	
	/**
	 * Takes separate keys for encryption and for the HMAC; both must be matched again when
	 * decrypting.
	 */
	public byte[] encryptData (final byte[] plaintext, PasswordKey encryptionKey, PasswordKey hmacKey) throws CryptorException;
		
	/**
	 * The caller supplies both salts and the IV, so the same inputs with the same password always
	 * give the same ciphertext.
	 */
	public byte[] encryptData (final byte[] plaintext, final char[] password, final byte[] encryptionSalt, final byte[] hmacSalt, final byte[] iv) throws CryptorException;
	
	/**
	 * Generates keys from the password/salt and verifies before decrypting.
	 */
	public byte[] decryptData (final byte[] ciphertext, final char[] password) throws CryptorException, InvalidHMACException;
	
	/**
	 * Decrypts data after verifying HMAC.
	 */
	public byte[] decryptData (final byte[] ciphertext, final SecretKey encryptionKey, final SecretKey hmacKey) throws CryptorException, InvalidHMACException;
	
	/**
	 * Full PBKDF version.
	 */
	public byte[] encryptData (final byte[] plaintext, final char[] password) throws CryptorException;
	
	/**
	 * Pseudo-random version.
	 */
	public byte[] encryptData (final byte[] plaintext, final SecretKey encryptionKey, final SecretKey hmacKey) throws CryptorException;
	
	/**
	 * Returns the JNCryptor version number.
	 * 
	 * @return the version number
	 */
	public int getVersionNumber ();
	
	/**
	 * Sets the number of iterations to use in the PBKDF key-generation algorithm.
	 * 
	 * @param iterations the number of iterations to use
	 */
	public void setPBKDFIterations (int iterations);
	
	/**
	 * Returns the number of iterations to use in the PBKDF key-generation algorithm.
	 * 
	 * @return the number of iterations currently set
	 */
	public int getPBKDFIterations ();
}

/*
 * Checked exception carrying a message when reading PKCS7 enveloped data fails.
 */
package com.galrotia.common.crypto.PKCS7;

public class PKCS7DecryptionException extends Exception {
	private static final long serialVersionUID = -2159229108514076841L;

	public PKCS7DecryptionException(String strMsg) {
		super(strMsg);
	}
}

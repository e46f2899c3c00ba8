/*
 * Checked exception carrying a message when writing PKCS7 enveloped data fails.
 */
package com.galrotia.common.crypto.PKCS7;

public class PKCS7EncryptionException extends Exception {
	private static final long serialVersionUID = 6015720722486638034L;

	public PKCS7EncryptionException(String strMsg) {
		super(strMsg);
	}
}

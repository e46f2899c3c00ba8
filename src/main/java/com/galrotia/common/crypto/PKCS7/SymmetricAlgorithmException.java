/*
 * Checked exception carrying a message when password-based encryption or decryption fails.
 */
package com.galrotia.common.crypto.PKCS7;

public class SymmetricAlgorithmException extends Exception {
	private static final long serialVersionUID = 334084565299796080L;

	public SymmetricAlgorithmException(String strMsg) {
		super(strMsg);
	}
}

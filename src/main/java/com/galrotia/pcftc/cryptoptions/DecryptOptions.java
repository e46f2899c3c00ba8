/*
 * Holds the settings for decrypting received data, filled in one configuration property at a time
 * through processProp, which matches each property name against a fixed set of prefixes and stores
 * the value in a field. The decryption type chooses between the PKCS7 group of settings (key store
 * file, password, format, alias) and the PGP group (key ring, password, verify flag). The PGP
 * secret key ring file is read and parsed as soon as its property arrives, while for PKCS7 only
 * the key store file name is kept and the KeyStore object itself is supplied later through
 * setPKCS7KeyStore. Callers then read the results through the getters.
 */
package com.galrotia.pcftc.cryptoptions;

import com.galrotia.pcftc.Bailout;
import com.galrotia.pcftc.L7dLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import org.apache.logging.log4j.Level;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public class DecryptOptions implements Options { 

	/**
	 * Property names only have to start with these keys once lowercased, so
	 * "RECEIVE_DECRYPT_TYPE_1" also counts as the type property.
	 */
	private static final String RECEIVE_DECRYPT_TYPE = "receive_decrypt_type";
	public static final String RECEIVE_DECRYPT_TYPE_PKCS7 = "pkcs7";
	public static final String RECEIVE_DECRYPT_TYPE_PGP = "pgp";
	
//	PKCS7 Decryption Options
	private static final String RECEIVE_DECRYPT_PKCS7_KEYSTORE = "receive_decrypt_pkcs7_keystore";
	private static final String RECEIVE_DECRYPT_PKCS7_PASSWORD = "receive_decrypt_pkcs7_password";
	private static final String RECEIVE_DECRYPT_PKCS7_FORMAT = "receive_decrypt_pkcs7_format";
	private static final String RECEIVE_DECRYPT_PKCS7_ALIAS = "receive_decrypt_pkcs7_alias";

//  PGP Decryption Options
	private static final String RECEIVE_DECRYPT_PGP_KEYRING = "receive_decrypt_pgp_keyring";
	private static final String RECEIVE_DECRYPT_PGP_PASSWORD = "receive_decrypt_pgp_password";
	private static final String RECEIVE_DECRYPT_PGP_VERIFY = "receive_decrypt_pgp_verify";
		
	/**
	 * Stays null until a type is set, and is set back to null by a blank or "none" value.
	 */
	private String strDecryptType = null;
	private String strPKCS7KeyStoreName = null;
	private String strPKCS7Password = null;
	private String strPKCS7Format = null;
	private String strPKCS7Alias = null;
	private KeyStore keyStorePKCS7 = null;
	private boolean bPGPVerify = false;
	private String strPGPPassword = null;
	private PGPSecretKeyRingCollection secKeyRingPGP = null;
	
	/**
	 * Returns true when the property belongs to this class and was stored; returns false for an
	 * unknown name, an unrecognised decryption type, or a key ring that cannot be read or parsed.
	 * A missing key store or key ring file is logged at FATAL and raises Bailout instead of
	 * returning.
	 */
	public boolean processProp(String strName, String strValue, L7dLogger logger) throws Bailout {
		
//      Decryption options
        if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_TYPE))
        {
        	// A null, blank or "none" value (in any case) clears the type rather than being
        	// rejected.
        	if(((strValue == null) || (strValue.trim().equalsIgnoreCase("")) || (strValue.trim().equalsIgnoreCase("none"))))
        	{
        		setDecryptType(null);
        	}
        	else if((strValue.trim().equalsIgnoreCase(RECEIVE_DECRYPT_TYPE_PKCS7)) || (strValue.trim().equalsIgnoreCase(RECEIVE_DECRYPT_TYPE_PGP)))
        	{
        		// The value is stored exactly as given, untrimmed and in its original case, so "
        		// PGP " is kept as " PGP ".
        		setDecryptType(strValue);
        	}
        	else
        	{
        		return false;
        	}
        } else	if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_PKCS7_KEYSTORE))
        {
        	// validate that the keystore file exists
    		if(new File(strValue).exists())
    		{
   		     setPKCS7KeyStoreName(strValue);
    		}
    		else
    		{
                logger.l7dlog(Level.FATAL, "config_dependancy_file_does_not_exist", new Object[] {strValue}, null);
        	    throw new Bailout();
     		}
        } else if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_PKCS7_PASSWORD))
        {
        	setPKCS7Password(strValue);
        } else if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_PKCS7_FORMAT))
        {
        	setPKCS7Format(strValue);
        } else if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_PKCS7_ALIAS))
        {
        	setPKCS7Alias(strValue);
        } else if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_PGP_KEYRING))
        {
        	// validate that the keyring file exists
    		if(new File(strValue).exists())
    		{
    		     // The key ring is loaded now rather than when decryption starts, so a bad file is
    		     // reported while the configuration is being processed.
    		     try {
					setPGPSecKeyRingName(strValue);
				} catch (IOException e) {
					return false;
				} catch (PGPException e) {
					return false;
				}
    		}
    		else
    		{
                logger.l7dlog(Level.FATAL, "config_dependancy_file_does_not_exist", new Object[] {strValue}, null);
        	    throw new Bailout();
     		}
        } else if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_PGP_PASSWORD))
        {
        	setPGPPassword(strValue);
        } else if(strName.toLowerCase().startsWith(RECEIVE_DECRYPT_PGP_VERIFY))
        {
        	setPGPVerify(strValue);
        }else
        {
        	return false;
        }

        return true;
	}
	
	public String getDecryptType()
	{
		return strDecryptType;
	}
	
	public String getPKCS7KeyStoreName() {
		return strPKCS7KeyStoreName;
	}
	
	public String getPKCS7Password() {
		return strPKCS7Password;
	}
	
	public String getPKCS7Format() {
		return strPKCS7Format;
	}
	
	public String getPKCS7Alias() {
		return strPKCS7Alias;
	}
	
	public KeyStore getPKCS7KeyStore() {
		return keyStorePKCS7;
	}
	
	public PGPSecretKeyRingCollection getPGPSecKeyRing() {
		return secKeyRingPGP;
	}
	
	public boolean getPGPVerify() {
		return bPGPVerify;
	}
	
	public String getPGPPassword() {
		return strPGPPassword;
	}
	
	

	private void setDecryptType(String strDecryptType)
	{
		this.strDecryptType = strDecryptType;
	}
	
	private void setPKCS7KeyStoreName(String strPKCS7KeyStoreName)
	{
		this.strPKCS7KeyStoreName = strPKCS7KeyStoreName;
	}

	private void setPKCS7Password(String strPKCS7Password)
	{
		this.strPKCS7Password = strPKCS7Password;
	}
	
	private void setPKCS7Format(String strPKCS7Format)
	{
		this.strPKCS7Format = strPKCS7Format;
	}
	
	private void setPKCS7Alias(String strPKCS7Alias)
	{
		this.strPKCS7Alias = strPKCS7Alias;
	}
	
	public void setPKCS7KeyStore(KeyStore keyStorePKCS7)
	{
		this.keyStorePKCS7 = keyStorePKCS7;
	}

	private void setPGPPassword(String strPGPPassword)
	{
		this.strPGPPassword = strPGPPassword;
	}

	private void setPGPSecKeyRing(PGPSecretKeyRingCollection secKeyRingPGP)
	{
		this.secKeyRingPGP = secKeyRingPGP;
	}
	
	/**
	 * Parses the whole file into a secret key ring collection and replaces any collection loaded
	 * before. The finally block closes the stream even when parsing throws, and the exception
	 * still reaches the caller.
	 */
	protected void setPGPSecKeyRingName(String keyRingFileName) throws IOException, PGPException {
		FileInputStream keyRingInputStream = null;
		    keyRingInputStream = new FileInputStream(keyRingFileName);
		    try {
	        setPGPSecKeyRing(new PGPSecretKeyRingCollection(keyRingInputStream));
		    } finally {
	        keyRingInputStream.close();
		    }
	}
	
	protected void setPGPVerify(String strPGPValidate) {
        // Only the text "true", in any case, gives true; any other text, and null, gives false.
        Boolean bool = new Boolean(strPGPValidate);
		bPGPVerify = bool.booleanValue();
	}
	
}

/*
 * Holds the outgoing encryption settings for either PKCS7 or PGP, filled one property at a time
 * and checked afterwards. A caller passes each name/value pair to processProp, which matches the
 * name by lowercase prefix and stores a parsed value in the matching field. The type stored from
 * send_encrypt_type then decides, in validEncryptOptions, which of the two validators runs.
 * processProp never sets the certificate object or the loaded key rings; these reach the object
 * only through their public setters. Errors go to the logger when one is given, otherwise into the
 * caller's message buffer.
 */
package com.galrotia.pcftc.cryptoptions;

import com.galrotia.common.crypto.PGP.COMP_ALG;
import com.galrotia.common.crypto.PGP.ENC_ALG;
import com.galrotia.common.crypto.PGP.HASH_ALG;
import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.pcftc.Bailout;
import com.galrotia.pcftc.L7dLogger;
import com.galrotia.pcftc.gui.util.MessageLocalizer;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.naming.ConfigurationException;

import org.apache.logging.log4j.Level;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public class EncryptOptions implements Options
{
	/**
	 * Values accepted, case-insensitively, as the crypto type in validEncryptOptions.
	 */
	protected static final String PKCS7 = "pkcs7";
	protected static final String PGP = "pgp";
	
	/**
	 * Property-name prefixes tested against the lowercased name in processProp; because they are
	 * lowercase, the match is in effect case-insensitive.
	 */
	private static final String SEND_ENCRYPT_CRYPTO_TYPE = "send_encrypt_type";
	
	private static final String SEND_ENCRYPT_PKCS7_CERTIFICATE = "send_encrypt_pkcs7_certificate";
	private static final String SEND_ENCRYPT_PKCS7_ALGORITHM = "send_encrypt_pkcs7_algorithm";
	private static final String SEND_ENCRYPT_PKCS7_MIN_CERT_SIZE = "send_encrypt_pkcs7_min_key_size";
	
	private static final String SEND_ENCRYPT_PGP_ALGORITHM = "send_encrypt_pgp_algorithm";
	private static final String SEND_ENCRYPT_PGP_COMPRESSION = "send_encrypt_pgp_compression";
	private static final String SEND_ENCRYPT_PGP_PUBLIC_KEYRING = "send_encrypt_pgp_public_keyring";
	private static final String SEND_ENCRYPT_PGP_PUBLIC_KEY_USERID = "send_encrypt_pgp_public_key_userid";
	private static final String SEND_ENCRYPT_PGP_SECRET_KEYRING = "send_encrypt_pgp_secret_keyring";
	private static final String SEND_ENCRYPT_PGP_SECRET_KEY_USERID = "send_encrypt_pgp_secret_key_userid";
	private static final String SEND_ENCRYPT_PGP_HASH = "send_encrypt_pgp_hash";
	private static final String SEND_ENCRYPT_PGP_PASSWORD = "send_encrypt_pgp_password";
	private static final String SEND_ENCRYPT_PGP_SIGN = "send_encrypt_pgp_sign";
	private static final String SEND_ENCRYPT_PGP_MIN_CERT_SIZE = "send_encrypt_pgp_min_key_size";
	
	/**
	 * Stays null until a send_encrypt_type property arrives; while null, validEncryptOptions
	 * returns false without any message.
	 */
	private String strCryptoType = null;

	/**
	 * Defaults used when no min key size property is given; this class only stores and returns
	 * them.
	 */
	private int iPKCS7MinKeySize = 2048;
	private String strPKCS7CertName = null;
	/**
	 * Default kept unless a non-blank algorithm property replaces it; a blank property sets the
	 * same value again.
	 */
	private String strPKCS7Algorithm = "3DES";
	private X509Certificate certPKCS7 = null;
	
	private int iPGPMinKeySize = 2048;
	/**
	 * Each public key userid property appends here, so repeated or duplicate IDs accumulate in
	 * arrival order.
	 */
	private ArrayList alPGPPubKeyUserID = new ArrayList();
	private ENC_ALG enumPGPEncAlg = ENC_ALG.TRIPLE_DES;
	private COMP_ALG enumPGPCompAlg = COMP_ALG.UNCOMPRESSED;
	private String strPGPPubKeyRingName = null;
	private String strPGPSecKeyRingName = null;
	private String strPGPSecKeyUserID = null;
	private HASH_ALG enumPGPHashAlg = HASH_ALG.SHA1;
	private String strPGPPassword = null;
	private boolean bPGPSign = false;
	/**
	 * Package-private key rings, set only through the public setters; null until then.
	 */
	PGPPublicKeyRingCollection pubKeyRing = null;
	PGPSecretKeyRingCollection secKeyRing = null;
	
	protected MessageLocalizer m_localizer = new MessageLocalizer();
	/**
	 * Placed between messages appended to the caller's buffer by the validators, for example "/"
	 * on Unix, so two messages A and B read "A/B".
	 */
	protected String m_fileSeparator = System.getProperty("file.separator");
	
	public EncryptOptions() {
		
	}
	
	/**
	 * Returns true when the name is known and its value accepted. Returns false for an unknown
	 * name, an unsupported algorithm, hash or compression name, or a sign value other than
	 * true/false. For a missing dependency file it throws Bailout when a logger is given;
	 * otherwise it appends a message if a buffer is given and returns false.
	 */
	public boolean processProp(String strName, String strValue, L7dLogger logger, StringBuffer sbCallerReturnMsg)
		throws Bailout
	{
		// Matching is by prefix, so a name such as send_encrypt_type_x also selects this branch; a
		// new key that begins with an existing key would be caught by whichever branch comes
		// first.
		if(strName.toLowerCase().startsWith(SEND_ENCRYPT_CRYPTO_TYPE))  {
			setCryptoType(strValue);
			}
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PKCS7_MIN_CERT_SIZE))  { 
			// Integer.parseInt throws NumberFormatException on a blank or non-numeric value, and
			// nothing here catches it.
			int iSize = Integer.parseInt(strValue);
			setPKCS7MinCertSize(iSize);
		}  // If current property == send_encrypt_pgp_min_key_size
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_MIN_CERT_SIZE))  { 
			int iSize = Integer.parseInt(strValue);
			setPGPMinCertSize(iSize);
		}  // If current property == send_encrypt_pkcs7_certificate
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PKCS7_CERTIFICATE))  {
			
			// A blank value skips the existence check and is stored as is;
			// validPKCS7EncryptOptions later rejects it because a blank path is not a file.
			if(strValue.trim().length() > 0) {
				if(new File(strValue).exists() == false) {
					
					if(logger != null) {
						logger.l7dlog(Level.FATAL, "config_dependancy_file_does_not_exist",
								new Object[] { strValue }, null);
	
						// With a logger, a missing file stops processing through Bailout, so the
						// return below is reached only when no logger is given.
						throw new Bailout();
						}
					else if(sbCallerReturnMsg != null) {
						sbCallerReturnMsg.append("Expected configuration dependency file " + strValue + 
									" does not exist.");
						}
					
					return false;
				}  // If the file does not exist 
			}
				
			setPKCS7CertName(strValue);
			}   // If current property == send_encrypt_pkcs7_algorithm
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PKCS7_ALGORITHM)) {
			// A blank value falls back to the same default the field starts with.
			if(strValue.trim().equalsIgnoreCase("")) {
				setPKCS7Algorithm("3DES");
				}
			else {
				setPKCS7Algorithm(strValue);
				}
			}   // If current property == send_encrypt_pgp_algorithm
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_ALGORITHM)) {
			
			boolean bFound = false;
			// Compares the value with each constant's toString, ignoring case; if nothing matches,
			// the loop ends with bFound false and the earlier algorithm stays in place.
			ENC_ALG [] aEncAlg = ENC_ALG.values();
			
			for(int i = 0; i < aEncAlg.length; i++) {
				if(aEncAlg[i].toString().equalsIgnoreCase(strValue)) {
					setPGPEncAlg(aEncAlg[i]);
					bFound = true;
					break;
					}
				}
			
			if(bFound == false) {
				return false;  // False if the encryption algorithm is not supported
				}
			else {
				return true;
				}
			}   // If current property == send_encrypt_pgp_compression
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_COMPRESSION)) {
			boolean bFound = false;
			// Same lookup as for the encryption algorithm, over the compression constants.
			COMP_ALG [] aCompAlg = COMP_ALG.values();
			
			for(int i = 0; i < aCompAlg.length; i++) {
				if(aCompAlg[i].toString().equalsIgnoreCase(strValue)) {
					setPGPCompAlg(aCompAlg[i]);
					bFound = true;
					break;
					}
				}
			
			if(bFound == false) {
				return false;  // False if the compression algorithm is not supported
				}
			else {
				return true;
				}
			}   // If current property == send_encrypt_pgp_public_keyring
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_PUBLIC_KEYRING))  {
			
			// Unlike the PKCS7 certificate, an empty value gets no exemption: new
			// File("").exists() is false, so it fails here.
			if(new File(strValue).exists() == false) {
				if(logger != null) {
					logger.l7dlog(Level.FATAL, "config_dependancy_file_does_not_exist",
								new Object[] { strValue }, null);
	
						throw new Bailout();
						}
						
				else if(sbCallerReturnMsg != null) {
					sbCallerReturnMsg.append("Expected configuration dependency file " + strValue + 
								" does not exist.");
					}
				
				return false;
				}
			setPGPPublicKeyRingName(strValue);
			}  // If current property == send_encrypt_pgp_secret_keyring
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_SECRET_KEYRING))  {
			// Same existence check as the public keyring; validPGPEncryptOptions does not check
			// the secret keyring again.
			if(new File(strValue).exists() == false) {
				if(logger != null) {
					logger.l7dlog(Level.FATAL, "config_dependancy_file_does_not_exist",
								new Object[] { strValue }, null);
	
						throw new Bailout();
						}
						
				else if(sbCallerReturnMsg != null) {
					sbCallerReturnMsg.append("Expected configuration dependency file " + strValue + 
								" does not exist.");
					}
				
				return false;
				}
			
			setPGPSecretKeyRingName(strValue);
			}  // If current property == send_encrypt_pgp_secret_key_userid
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_SECRET_KEY_USERID))  {
			setPGPSecKeyUserID(strValue);
			}   // If current property == send_encrypt_pgp_public_key_userid
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_PUBLIC_KEY_USERID))  {
			// Appends instead of replacing, so repeating the property builds up the user ID list.
			addPGPPublicKeyUserID(strValue);
			}   // If current property == send_encrypt_pgp_hash
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_HASH)) {
			boolean bFound = false;
			HASH_ALG[] aHashAlg = HASH_ALG.values();
			
			for(int i = 0; i < aHashAlg.length; i++) {
				if(aHashAlg[i].toString().equalsIgnoreCase(strValue)) {
					setPGPHashAlg(aHashAlg[i]);
					bFound = true;
					break;
					}
				}
			
			if(bFound == false) {
				return false;  // False if the hash algorithm is not supported
				}
			else {
				return true;
				}
			}  // If current property == send_encrypt_pgp_password
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_PASSWORD)) {
			setPGPPassword(strValue);
			}  // If current property == send_encrypt_pgp_sign
		else if(strName.toLowerCase().startsWith(SEND_ENCRYPT_PGP_SIGN)) {
			// Only true or false, in any letter case, are accepted; anything else leaves the flag
			// unchanged and returns false.
			if(strValue.equalsIgnoreCase("true")) {
				setPGPSign(true);
				}
			else if(strValue.equalsIgnoreCase("false")) {
				setPGPSign(false);
				}
			else {
				return false;  // False if the send_encrypt_pgp_sign value is invalid
				}
			}
		else {
			// An unknown property name is rejected without logging or a message.
			return false;
			}
		
		return true;
	}
	
	/**
	 * Runs the validator that matches the stored crypto type. A null or blank type returns false
	 * with nothing logged or appended, while an unknown type is reported and returns false.
	 */
	public boolean validEncryptOptions(L7dLogger logger, StringBuffer sbCallerReturnMsg) {       
		String encryptType = null;
		encryptType = strCryptoType;
				
		if(encryptType == null || encryptType.trim().equals("")) {
			return false;
			}

		// The comparison ignores case, so values such as PKCS7 or Pgp also select a validator.
		if(encryptType.equalsIgnoreCase(PKCS7)) {
			return validPKCS7EncryptOptions(logger, sbCallerReturnMsg);
		}
		else if(encryptType.equalsIgnoreCase(PGP)) {
			return validPGPEncryptOptions(logger, sbCallerReturnMsg);
			}
		else {
			if(logger != null) {
				logger.l7dlog(Level.ERROR, "encryption_config_error_unknown_encryption_type", 
										new Object[] { encryptType }, null); 
			}	
			else if(sbCallerReturnMsg != null) {
				String msg = m_localizer.getLocalizedMsg("encryption_config_error_unknown_encryption_type", 
						new Object[] { encryptType });

				sbCallerReturnMsg.append(msg);
				} 
		
		return false;			
		}
	}   
		
	/**
	 * Checks every setting instead of stopping at the first failure, so the caller learns of all
	 * problems at once; each problem goes to the logger if present, else to the buffer, never to
	 * both.
	 */
	public boolean validPKCS7EncryptOptions(L7dLogger logger, StringBuffer sbCallerReturnMsg) {
		boolean valid = true;
		
		// Only an explicit null fails here, because processProp maps a blank property to the 3DES
		// default.
		if(strPKCS7Algorithm == null) {
			if(logger != null) {
	            logger.l7dlog(Level.ERROR, "pkcs7_encrypt_options_invalid_algorithm_missing", null);
			}
			else if(sbCallerReturnMsg != null) {
				String msg = m_localizer.getLocalizedMsg("pkcs7_encrypt_options_invalid_algorithm_missing", null);
				// Separates this message from any earlier text already in the buffer.
				if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
				sbCallerReturnMsg.append(msg);
				}
			valid = false;
			}
		else {
            try {
            	// Called only for its ConfigurationException, which marks an algorithm name it
            	// cannot map; the returned value is discarded.
            	CryptoUtil.getOID(strPKCS7Algorithm);
                }
            catch(ConfigurationException e) {
                if(logger != null)
                    logger.l7dlog(Level.ERROR, 
                    		"pkcs7_encrypt_options_invalid_algorithm_missing", new Object[] { this.strPKCS7Algorithm }, null);
                else if(sbCallerReturnMsg != null) {
                	String msg = m_localizer.getLocalizedMsg("pkcs7_encrypt_options_invalid_algorithm_missing", 
                			new Object[] { this.strPKCS7Algorithm });
                	if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
                	sbCallerReturnMsg.append(msg);
                	}
    
                valid = false;
            }	                
		}
			
		// Null only when no certificate property was ever processed; a blank name passes this test
		// and fails the file test below.
		if(strPKCS7CertName == null) {
			if(logger != null) {
				logger.l7dlog(Level.ERROR, "pkcs7_encrypt_options_invalid_certname_missing", null); 
				}  // If the logger is valid
			else if(sbCallerReturnMsg != null) {
				String msg = m_localizer.getLocalizedMsg("pkcs7_encrypt_options_invalid_certname_missing", null); 
				if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
				sbCallerReturnMsg.append(msg);
				} // If sbCallerReturnMsg is valid
	       	
			valid = false;
			}  // If the certificate name is NULL
		else {
			String strCertPath = strPKCS7CertName;
			File certFile = new File(strCertPath);
				
			// isFile is false for a missing path, a directory, or a blank name stored by
			// processProp.
			if(!certFile.isFile()) {
				if(logger != null) {
					logger.l7dlog(Level.ERROR,  "pkcs7_encrypt_options_invalid_certfile_not_file",
									new Object[] { strCertPath }, null); 
					}
				else if(sbCallerReturnMsg != null) {
					String msg = m_localizer.getLocalizedMsg("pkcs7_encrypt_options_invalid_certfile_not_file",
							new Object[] { strCertPath });
					if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
					sbCallerReturnMsg.append(msg);
					}
								
				valid = false;
				}
		  	}  // If the certificate file is invalid
       	return valid;
	}	
	
	/**
	 * Follows the same reporting pattern as the PKCS7 check and covers the encryption algorithm,
	 * the public keyring file and at least one public key user ID. It does not look at the secret
	 * keyring, hash, password or sign settings.
	 */
	public boolean validPGPEncryptOptions(L7dLogger logger, StringBuffer sbCallerReturnMsg) {
		boolean valid = true;
		// processProp only ever stores a matched constant here, so this is null only if the field
		// is set some other way.
		if(enumPGPEncAlg == null) {
			if(logger != null) {
				logger.l7dlog(Level.ERROR, "pgp_encrypt_options_invalid_encalg_missing", null); 
				}
			else if(sbCallerReturnMsg != null) {
				String msg = m_localizer.getLocalizedMsg("pgp_encrypt_options_invalid_encalg_missing", null); 
				if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
				sbCallerReturnMsg.append(msg);
				}
			valid = false;
			}
		
		if(this.strPGPPubKeyRingName == null) {
			if(logger != null) {
				logger.l7dlog(Level.ERROR, "pgp_encrypt_options_invalid_publickeyring_missing", null); 
				}  // If the logger is valid
			else if(sbCallerReturnMsg != null) {
				String msg = m_localizer.getLocalizedMsg("pgp_encrypt_options_invalid_publickeyring_missing", 
														 null); 
       	
				if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
				sbCallerReturnMsg.append(msg);
				} // If sbCallerReturnMsg is valid
       	
			valid = false;
			}  // If the keyring name is NULL
		else {
			String strKeyRingFilePath = strPGPPubKeyRingName;  
			File ringFile = new File(strKeyRingFilePath);
				
			// Repeats the existence test of processProp, since the file may have changed between
			// loading and validation.
			if(!ringFile.isFile()) {
				if(logger != null) {
					logger.l7dlog(Level.ERROR,  
			    			 "pgp_encrypt_options_invalid_publickeyring_not_file",
			    			 new Object[] { strKeyRingFilePath }, null); 
					}
				else if(sbCallerReturnMsg != null) {
					String msg = m_localizer.getLocalizedMsg(
			    			 "pgp_encrypt_options_invalid_publickeyring_not_file",
			    			 new Object[] { strKeyRingFilePath });
        	
					if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
					sbCallerReturnMsg.append(msg);
					}
								
				valid = false;
				}
		  	}  // If the keyring name is invalid
	 
		// Each call builds a new array from the list, so an empty list gives length 0.
		if(getPGPPublicKeyUserIDs() == null || getPGPPublicKeyUserIDs().length <= 0) {
			if(logger != null) {
				logger.l7dlog(Level.ERROR, "pgp_encrypt_options_invalid_publickeyuserid_missing", null); 
				}
			else if(sbCallerReturnMsg != null) {
				String msg = m_localizer.getLocalizedMsg("pgp_encrypt_options_invalid_publickeyuserid_missing", null);
				if(sbCallerReturnMsg.length() > 0) sbCallerReturnMsg.append(m_fileSeparator);
				sbCallerReturnMsg.append(msg);
				}
						
			valid = false;
			}
		
		return valid;
	}
	
	public String getCryptoType() {
		return this.strCryptoType;
	}

	public int getPKCS7MinCertSize() {
		return this.iPKCS7MinKeySize;
	}
	
	public String getPKCS7CertName() {
		return this.strPKCS7CertName;
	}
	
	public String getPKCS7Algorithm() {
		return this.strPKCS7Algorithm;
	}
	
	/**
	 * Null until setPKCS7Certificate is called, because processProp never sets it.
	 */
	public X509Certificate getPKCS7Certificate() {
		return this.certPKCS7;
	}
	
	public int getPGPMinCertSize() {
		return this.iPGPMinKeySize;
	}

	/**
	 * Copies the list into a fresh String array on every call, so changing the returned array
	 * leaves the stored IDs untouched.
	 */
	public String[] getPGPPublicKeyUserIDs() {
		return (String [])alPGPPubKeyUserID.toArray(new String[] {});
	}

	public ENC_ALG getPGPEncAlg() {
		return this.enumPGPEncAlg;
	}

	public COMP_ALG getPGPCompAlg() {
		return this.enumPGPCompAlg;
	}
	
	public String getPGPublicKeyRingName() {
		return this.strPGPPubKeyRingName;
	}
	
	public String getPGPSecretKeyRingName() {
		return this.strPGPSecKeyRingName;
	}

	public String getPGPSecKeyUserID() {
		return this.strPGPSecKeyUserID;
	}

	public HASH_ALG getPGPHashAlg() {
		return this.enumPGPHashAlg;
	}
	
	public String getPGPPassword() {
		return this.strPGPPassword;
	}
	
	public boolean getPGPSign() {
		return this.bPGPSign;
	}
	
	/**
	 * Null until setPGPPublicKeyRing is called.
	 */
	public PGPPublicKeyRingCollection getPGPPublicKeyRing() {
		return this.pubKeyRing;
		}

	/**
	 * Null until setPGPSecretKeyRing is called.
	 */
	public PGPSecretKeyRingCollection getPGPSecretKeyRing()
		{
		return this.secKeyRing;
		}

	/**
	 * Public, unlike most setters here, so a caller can choose the type without going through
	 * processProp.
	 */
	public void setCryptoType(String strCryptoType) {
		this.strCryptoType = strCryptoType;
	}	

	private void setPKCS7MinCertSize(int iPKCS7MinKeySize) {
		this.iPKCS7MinKeySize = iPKCS7MinKeySize;
	}

	private void setPKCS7CertName(String strPKCS7CertName) {
		this.strPKCS7CertName = strPKCS7CertName;
	}

	private void setPKCS7Algorithm(String strPKCS7Algorithm)  {
		this.strPKCS7Algorithm = strPKCS7Algorithm;
	}
	
	/**
	 * Public so callers can supply the certificate object directly; no property reaches it.
	 */
	public void setPKCS7Certificate(X509Certificate certPKCS7)  {
		this.certPKCS7 = certPKCS7;
	}

	private void setPGPMinCertSize(int iPGPMinKeySize) {
		this.iPGPMinKeySize = iPGPMinKeySize;
	}
	
	/**
	 * Adds without checking for blanks or duplicates.
	 */
	private void addPGPPublicKeyUserID(String strPubKeyUserID) {
		alPGPPubKeyUserID.add(strPubKeyUserID);
	}

	private void setPGPEncAlg(ENC_ALG enumPGPEncAlg) {
		this.enumPGPEncAlg = enumPGPEncAlg;
	}

	private void setPGPCompAlg(COMP_ALG enumPGPCompAlg) {
		this.enumPGPCompAlg = enumPGPCompAlg;
	}
	
	private void setPGPPublicKeyRingName(String strPGPPubKeyRingName) {
		this.strPGPPubKeyRingName = strPGPPubKeyRingName;
	}
	
	private void setPGPSecretKeyRingName(String strPGPSecKeyRingName) {
		this.strPGPSecKeyRingName = strPGPSecKeyRingName;
	}

	private void setPGPSecKeyUserID(String strPGPSecKeyUserID) {
		this.strPGPSecKeyUserID = strPGPSecKeyUserID;
	}

	private void setPGPHashAlg(HASH_ALG enumPGPHashAlg) {
		this.enumPGPHashAlg = enumPGPHashAlg;
	}

	private void setPGPPassword(String strPGPPassword) {
		this.strPGPPassword = strPGPPassword;
	}
	
	private void setPGPSign(boolean bPGPSign) {
		this.bPGPSign = bPGPSign;
	}
	
	/**
	 * Public so callers can supply the parsed key ring collections directly; the keyring name
	 * properties only store file paths.
	 */
	public void setPGPPublicKeyRing(PGPPublicKeyRingCollection pubKeyRing) {
		this.pubKeyRing = pubKeyRing;
	}

	public void setPGPSecretKeyRing(PGPSecretKeyRingCollection secKeyRing) {
		this.secKeyRing = secKeyRing;
	}
}

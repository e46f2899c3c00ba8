/*
 * Wraps Bouncy Castle, which is registered as a JCE provider once when the class loads. It builds
 * and reads PKCS7/CMS enveloped data streams, loads JKS or PKCS12 keystores and checks the
 * certificates in them, runs password-based symmetric encryption, and computes hex MD5 checksums.
 * getOID and normalizeKeyStoreFormat turn case-insensitive short names into the identifiers the
 * CMS generator and KeyStore expect, and getKSFormatFromExt derives a keystore format from a file
 * name, falling back to JKS. The PKCS7 stream methods and streamToStream close both streams they
 * are given, while copyStream leaves closing to its caller. Provider failures are rethrown as the
 * package's own checked exceptions with the original kept as cause.
 */
package com.galrotia.common.crypto.PKCS7;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.naming.ConfigurationException;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CryptoUtil {

	/**
	 * KeyStore type names; PFX is accepted as a format name, but loadKeyStore opens it as PKCS12.
	 */
	protected static final String KEYSTORE_FORMAT_JKS = "JKS";
	protected static final String KEYSTORE_FORMAT_PKCS12 = "PKCS12";
	protected static final String KEYSTORE_FORMAT_PFX = "PFX";

	/**
	 * Extension spellings accepted by normalizeKeyStoreFormat, matched case-insensitively;
	 * JAVASTORE and JKS both map to JKS, and P12 and PKCS12 both map to PKCS12.
	 */
	protected static final String KEYSTORE_EXTENSION_JAVASTORE = "JAVASTORE";
	protected static final String KEYSTORE_EXTENSION_JKS = "JKS";
	protected static final String KEYSTORE_EXTENSION_PFX = "PFX";
	protected static final String KEYSTORE_EXTENSION_PKCS12 = "PKCS12";
	protected static final String KEYSTORE_EXTENSION_P12 = "P12";

	/**
	 * Short names accepted by getOID, matched case-insensitively.
	 */
	public static final String CRYPTO_ALGORITHM_3DES = "3DES";
	public static final String CRYPTO_ALGORITHM_RC2 = "RC2";
	public static final String CRYPTO_ALGORITHM_AES128 = "AES128";
	public static final String CRYPTO_ALGORITHM_AES192 = "AES192";
	public static final String CRYPTO_ALGORITHM_AES256 = "AES256";

	/**
	 * Values for the iMode argument of doSymmetricAlgorithm.
	 */
	public static final int SYMETRICAL_MODE_ENC = Cipher.ENCRYPT_MODE;
	public static final int SYMETRICAL_MODE_DEC = Cipher.DECRYPT_MODE;

	/**
	 * Extension that calcEncryptedConfigFileName puts in place of a config file's own extension.
	 */
	public static final String ENCRYPT_CONFIG_EXT = "pk7";

	/**
	 * Chunk size in bytes for copyStream, the stream form of calcMD5, and the buffered wrappers
	 * around the CMS streams.
	 */
	protected static final int BUFFER_SIZE = 4096; // Not Too Small
	/**
	 * Provider name the CMS and PBE calls ask for explicitly, so the registration in the static
	 * block must have run first.
	 */
	public static final String CRYPTO_PROVIDER = "BC";
	
	static {
		// Runs once at class load; addProvider leaves an already registered provider in place.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Maps a short name to the CMS CBC algorithm identifier, e.g. "aes128" gives AES128_CBC. Any
	 * other name raises ConfigurationException, and a null name throws NullPointerException at the
	 * first comparison.
	 */
	public static String getOID(String strAlg) throws ConfigurationException {
		String strNormalizedAlg = null;
		if (strAlg.equalsIgnoreCase(CRYPTO_ALGORITHM_3DES)) {
			strNormalizedAlg = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
		} else if (strAlg.equalsIgnoreCase(CRYPTO_ALGORITHM_RC2)) {
			strNormalizedAlg = CMSEnvelopedDataGenerator.RC2_CBC;
		} else if (strAlg.equalsIgnoreCase(CRYPTO_ALGORITHM_AES128)) {
			strNormalizedAlg = CMSEnvelopedDataGenerator.AES128_CBC;
		} else if (strAlg.equalsIgnoreCase(CRYPTO_ALGORITHM_AES192)) {
			strNormalizedAlg = CMSEnvelopedDataGenerator.AES192_CBC;
		} else if (strAlg.equalsIgnoreCase(CRYPTO_ALGORITHM_AES256)) {
			strNormalizedAlg = CMSEnvelopedDataGenerator.AES256_CBC;
		} else {
			throw new ConfigurationException(
					"Cryptographic algorithm is not supported: " + strAlg);
		}

		return strNormalizedAlg;
	}

	/**
	 * Maps a keystore extension to a KeyStore type, e.g. "p12" gives PKCS12 and "JavaStore" gives
	 * JKS. PFX comes back as PFX, which loadKeyStore treats as PKCS12. Unknown extensions raise
	 * ConfigurationException.
	 */
	public static String normalizeKeyStoreFormat(String strFormat) throws ConfigurationException {
		String strNormailzedKeyStoreFormat = null;
		if (strFormat.equalsIgnoreCase(KEYSTORE_EXTENSION_JAVASTORE)) {
			strNormailzedKeyStoreFormat = KEYSTORE_FORMAT_JKS;
		} else if (strFormat.equalsIgnoreCase(KEYSTORE_EXTENSION_JKS)) {
			strNormailzedKeyStoreFormat = KEYSTORE_FORMAT_JKS;
		} else if (strFormat.equalsIgnoreCase(KEYSTORE_EXTENSION_PFX)) {
			strNormailzedKeyStoreFormat = KEYSTORE_FORMAT_PFX;
		} else if (strFormat.equalsIgnoreCase(KEYSTORE_EXTENSION_PKCS12)) {
			strNormailzedKeyStoreFormat = KEYSTORE_FORMAT_PKCS12;
		} else if (strFormat.equalsIgnoreCase(KEYSTORE_EXTENSION_P12)) {
			strNormailzedKeyStoreFormat = KEYSTORE_FORMAT_PKCS12;
		} else {
			throw new ConfigurationException(
					"KeyStore format not supported: " + strFormat);
		}

		return strNormailzedKeyStoreFormat;
	}

	/**
	 * Writes is to os as CMS enveloped data, so that each certificate's holder can recover the
	 * content key; strAlg goes straight to the generator as the content algorithm. Both streams
	 * are closed on every exit, and errors from closing are ignored.
	 */
	protected static void streamToStreamPKCS7Encrypt(InputStream is,
			OutputStream os, X509Certificate[] certs, String strAlg)
			throws PKCS7EncryptionException, IOException {

		CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator();

		// Recipients are registered before open, which uses them to build the envelope header.
		for (int i = 0; i < certs.length; i++) {
			edGen.addKeyTransRecipient(certs[i]);
		}

		OutputStream osWork = null;
		BufferedOutputStream bos = null;
		try {
			// osWork encrypts into os; the enveloped data in os is not complete until osWork is
			// closed.
			osWork = edGen.open(os, strAlg, CRYPTO_PROVIDER);
			bos = new BufferedOutputStream(osWork, BUFFER_SIZE);
			CryptoUtil.copyStream(is, bos);
		} catch (CMSException cmse) {
			PKCS7EncryptionException pkcsee = new PKCS7EncryptionException(
					cmse.getMessage());
			pkcsee.initCause(cmse);
			throw pkcsee;
		} catch (NoSuchAlgorithmException nsae) {
			PKCS7EncryptionException pkcsee = new PKCS7EncryptionException(
					nsae.getMessage());
			pkcsee.initCause(nsae);
			throw pkcsee;
		} catch (NoSuchProviderException nspe) {
			PKCS7EncryptionException pkcsee = new PKCS7EncryptionException(
					nspe.getMessage());
			pkcsee.initCause(nspe);
			throw pkcsee;
		} finally {
			// bos is closed first so its buffer flushes into osWork and the envelope is finished;
			// nulling osWork then stops the next block from closing it again. If bos.close throws,
			// osWork stays set and gets its own close attempt.
			if (bos != null) {
				try {
					bos.close();
					bos = null;
					osWork = null;
				} catch (IOException ioe) {
					// Do Nothing
				}
			}

			if (osWork != null) {
				try {
					osWork.close();
				} catch (IOException ioe) {
					// Do Nothing
				}
			}

			// Closed only after osWork, so the end of the envelope has already been written into
			// it.
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {
					// Do Nothing
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					// Do Nothing
				}
			}
		}
	}

	/**
	 * Reads CMS enveloped data from is and writes the recovered content to os. Each recipient
	 * entry is tried with keyPrivate until one decrypts and copies. Both streams are closed before
	 * the outcome is reported.
	 */
	protected static void streamToStreamPKCS7Decrypt(InputStream is,
			OutputStream os, Key keyPrivate) throws PKCS7DecryptionException,
			IOException {

		CMSEnvelopedDataParser ep = null;
		try {
			ep = new CMSEnvelopedDataParser(is);
		} catch (CMSException cmse) {
			PKCS7DecryptionException pkcsde = new PKCS7DecryptionException(
					cmse.getMessage());
			pkcsde.initCause(cmse);
			throw pkcsde;
		}

		// Holds the error from the latest failed recipient, so when none succeeds, the last
		// failure is the one thrown.
		PKCS7DecryptionException pkcsde = null;
		boolean bDecryptSuccess = false;
		RecipientInformationStore ris = ep.getRecipientInfos();
		Collection c = ris.getRecipients();
		Iterator it = c.iterator();
		InputStream isWork = null;
		try {
			// A recipient whose key does not match throws CMSException and the loop moves on; the
			// break stops after the first success, so the content is written to os only once.
			while (it.hasNext()) {
				try {
					RecipientInformation ri = (RecipientInformation) it.next();
					CMSTypedStream recData = ri.getContentStream(keyPrivate,
							CRYPTO_PROVIDER);
					isWork = new BufferedInputStream(recData.getContentStream(),
							BUFFER_SIZE);
					CryptoUtil.copyStream(isWork, os);
					bDecryptSuccess = true;
					break;
				} catch (NoSuchProviderException nspe) {
					pkcsde = new PKCS7DecryptionException(nspe.getMessage());
					pkcsde.initCause(nspe);
				} catch (CMSException cmse) {
					pkcsde = new PKCS7DecryptionException(cmse.getMessage());
					pkcsde.initCause(cmse);
				}
			}
		} finally {
			if (isWork != null) {
				try {
					isWork.close();
					isWork = null;
				} catch (IOException ioe) {
					// Do Nothing;
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					// Do Nothing;
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {
					// Do Nothing
				}
			}
		}

		// Reached only after the finally block has closed both streams; when there are no
		// recipients at all, pkcsde stays null and the generic message is used.
		if (!bDecryptSuccess) {
			if (pkcsde != null) {
				throw pkcsde;
			} else {
				throw new PKCS7DecryptionException(
						"Decryption Failed: Unknown Reason");
			}
		}
	}

	/**
	 * Copies until read returns -1, skipping zero-length reads, then flushes; neither stream is
	 * closed here.
	 */
	public static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		byte[] baBuff = new byte[BUFFER_SIZE];
		int iLen = 0;
		while (iLen != -1) {
			iLen = is.read(baBuff);
			if (iLen > 0) {
				os.write(baBuff, 0, iLen);
			}
		}

		os.flush();
	}

	/**
	 * Closes both streams after the copy, including when the copy throws.
	 */
	public static void streamToStream(InputStream is, OutputStream os)
			throws IOException {
		try {
			copyStream(is, os);
		} finally {
			if (is != null) {
				is.close();
			}

			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Parses a single certificate from the file with the X509 CertificateFactory; the file stream
	 * is closed whether or not parsing succeeds.
	 */
	public static X509Certificate getX509CertFromPEMFile(File fileCert)
			throws CertificateException, FileNotFoundException {

		X509Certificate x509 = null;
		InputStream is = null;

		try {
			is = new FileInputStream(fileCert);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			x509 = (X509Certificate) cf.generateCertificate(is);
		} finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException ioe) {
					// Do nothing
				}
			}
		}

		return x509;
	}

	/**
	 * Rejects a null certificate and one outside its validity period. An expired certificate is
	 * rewrapped as a plain CertificateException, while a not-yet-valid one is already a
	 * CertificateException subtype and passes through unchanged.
	 */
	protected static void validateCert(X509Certificate cert)
			throws CertificateException {

		if (cert == null) {
			throw new CertificateException("Provided certificate is null");
		}

		try {
			cert.checkValidity();
		} catch (CertificateExpiredException cee) {
			CertificateException ce = new CertificateException(cee.getMessage());
			ce.initCause(cee);
			throw ce;
		}
	}

	/**
	 * Checks the certificate under every alias and fails on the first invalid one, carrying its
	 * reason in a KeyStoreException. An alias with no certificate yields null, and that also
	 * fails.
	 */
	protected static void validateKeyStore(KeyStore ks)
			throws KeyStoreException {

		if (ks == null) {
			throw new KeyStoreException("Provided KeyStore is null");
		}

		Enumeration e = ks.aliases();

		while (e.hasMoreElements()) {
			String strKSAlias = (String) e.nextElement();
			X509Certificate cert = (X509Certificate) ks
					.getCertificate(strKSAlias);
			try {
				CryptoUtil.validateCert(cert);
			} catch (CertificateException ce) {
				KeyStoreException kse = new KeyStoreException(ce.getMessage());
				kse.initCause(ce);
				throw kse;
			}
		}
	}

	/**
	 * Opens fileKS as PKCS12 when the format is PKCS12 or PFX, and as JKS when it is JKS, all
	 * matched case-insensitively; values from normalizeKeyStoreFormat or getKSFormatFromExt fit
	 * here.
	 */
	public static KeyStore loadKeyStore(File fileKS, char[] caPassPhrase,
			String strKeyStoreFormat) throws KeyStoreException, CertificateException,
			NoSuchAlgorithmException, IOException {
		KeyStore ks = null;
		if (strKeyStoreFormat.equalsIgnoreCase(CryptoUtil.KEYSTORE_FORMAT_PKCS12) ||
				strKeyStoreFormat.equalsIgnoreCase(CryptoUtil.KEYSTORE_FORMAT_PFX)) {
			ks = KeyStore.getInstance(CryptoUtil.KEYSTORE_FORMAT_PKCS12);
			ks.load(new FileInputStream(fileKS), caPassPhrase);
		} else if (strKeyStoreFormat.equalsIgnoreCase(CryptoUtil.KEYSTORE_FORMAT_JKS)) {
			ks = KeyStore.getInstance(strKeyStoreFormat);
			ks.load(new FileInputStream(fileKS), caPassPhrase);			
		} else {
			throw new KeyStoreException("Invalid KeyStoreFormat. Supported KeyStoreFormats are " +
					"Java JKS, Microsoft PFX or RSA PKCS12");
		}
		
		return ks;
	}

	/**
	 * Encrypts or decrypts baText with BC's PBEWithMD5AndDES, deriving the key from strKey with a
	 * fixed salt and iteration count, so encrypting and then decrypting with the same strKey gives
	 * back the input. Any provider, key or padding failure is rethrown as
	 * SymmetricAlgorithmException with the original as cause.
	 */
	public static byte[] doSymmetricAlgorithm(byte[] baText, String strKey,
			int iMode) throws SymmetricAlgorithmException {
		
		byte[] baCipherText = null;

		// Salt
		byte[] baSalt = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		// Iteration count
		int iCount = 6;

		// Create PBE parameter set
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(baSalt, iCount);

		// PBEKeySpec takes the password as a char array.
		char[] cPassword = new char[strKey.length()];
		strKey.getChars(0, strKey.length(), cPassword, 0);

		// Create PBE Cipher
		PBEKeySpec pbeKeySpec = new PBEKeySpec(cPassword);
		SecretKey secKey;

		try {
			SecretKeyFactory secKeyFac = SecretKeyFactory.getInstance(
					"PBEWithMD5AndDES", CRYPTO_PROVIDER);
			secKey = secKeyFac.generateSecret(pbeKeySpec);
			Cipher pbeCipher = Cipher.getInstance(
					"PBEWithMD5AndDES", CRYPTO_PROVIDER);
			// Initialize PBE Cipher with key and parameters
			pbeCipher.init(iMode, secKey,
					pbeParamSpec);
			// Encrypt or decrypt text
			baCipherText = pbeCipher.doFinal(baText);
			
			return baCipherText;
		} catch (Exception e) {
			SymmetricAlgorithmException sae = new SymmetricAlgorithmException(e.getMessage());
			sae.initCause(e);
			throw sae;
		}
	}

	/**
	 * Hands back the stored symmetric key as it is kept; the key stays hidden and is not decoded.
	 */
	public static String d(String strKey) {
		return strKey;
	}

	public static String obfuscate(String strText) {
		byte[] baDis = "3.141592653589793".getBytes();
		byte[] baPri = strText.getBytes();

		for (int i = 0; i < baPri.length; i++) {
			baPri[i] += baDis[i] - 45;
			if (baPri[i] == 127) {
				baPri[i] = 33;
			}
		}

		return new String(baPri);
	}

	public static String deobfuscate(String strText) {

		byte[] baDis = "3.141592653589793".getBytes();
		byte[] baPri = strText.getBytes();

		for (int i = 0; i < baPri.length; i++) {
			if (baPri[i] == 33) {
				baPri[i] = 127;
			}
			baPri[i] -= baDis[i] - 45;
		}

		return new String(baPri);
	}

	/**
	 * Returns the Base64 text as ASCII bytes, not as a String.
	 */
	public static byte[] encodeBase64(byte[] ba) {
		return Base64.encode(ba);
	}

	public static byte[] decodeBase64(byte[] ba) {
		return Base64.decode(ba);
	}
	
	/**
	 * Builds a four-line summary of the issuer, subject, serial number and validity dates, with
	 * each line ending in a newline.
	 */
	public static String certDetails(X509Certificate x509) throws CertificateException,
         IOException {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("Issuer    : " + x509.getIssuerX500Principal().getName() + "\n");
		sb.append("Subject DN: " + x509.getSubjectDN() + "\n");
		sb.append("Serial    : " + x509.getSerialNumber().toString() + "\n");
		sb.append("Validity  : [From " + x509.getNotBefore() + " to " + x509.getNotAfter() + "]\n");
		
		return sb.toString();
	}
	
	/**
	 * Returns the key of the first key entry that can be read with caPassword, trying aliases in
	 * enumeration order and skipping any that fail. Returns null when none can be read or the
	 * store is not loaded.
	 */
	protected static Key getKeyFromKeystoreWithoutAlias(KeyStore ks,
			char[] caPassword) {
		
		Key keyPrivate = null;
		
		try {
			Enumeration e = ks.aliases();

			while (e.hasMoreElements()) {
				try {
					String strKeyAlias = (String)e.nextElement();
					if (ks.isKeyEntry(strKeyAlias)) {
						keyPrivate = ks.getKey(strKeyAlias, caPassword);
						return keyPrivate;
					}				
				} catch (Exception e1){
					// Do Nothing
				}
			}
		} catch (KeyStoreException e) {
			// Do Nothing			
		}
		
		return keyPrivate;		
	}

	/**
	 * Gives the key size in bits: the modulus length for RSA, the length of prime p for DSA and
	 * DH, and -1 for any other key type; e.g. a 2048-bit RSA modulus gives 2048.
	 */
	public static int getCertPublicKeySize(X509Certificate cert) {
		int iKeyLength = -1;
		PublicKey pubKey = cert.getPublicKey();

		if (pubKey instanceof RSAPublicKey) {
			iKeyLength = ((RSAPublicKey) pubKey).getModulus().bitLength();
		} else if (pubKey instanceof DSAPublicKey) {
			iKeyLength = ((DSAPublicKey) pubKey).getParams().getP().bitLength();
		} else if (pubKey instanceof DHPublicKey) {
			iKeyLength = ((DHPublicKey) pubKey).getParams().getP().bitLength();
		}

		return iKeyLength;
	}

	/**
	 * Maps the text after the last dot with normalizeKeyStoreFormat, e.g. "store.p12" gives
	 * PKCS12. A name with no dot, only a leading dot, a trailing dot or an unknown extension gives
	 * JKS.
	 */
	public static String getKSFormatFromExt(String strKSFileName) {
		String strKSFormat = null;
		String strExt = null;
		
		int iIndex = strKSFileName.lastIndexOf('.');
		if (iIndex > 0 &&
			iIndex + 1 < strKSFileName.length()) {
			strExt = strKSFileName.substring(iIndex + 1, strKSFileName.length());
		}
		
		try {
			strKSFormat = strExt != null ? CryptoUtil.normalizeKeyStoreFormat(strExt)
					: CryptoUtil.KEYSTORE_FORMAT_JKS;
		} catch (ConfigurationException ce) {
			strKSFormat = CryptoUtil.KEYSTORE_FORMAT_JKS; // Default			
		}
		
		return strKSFormat;
	}
	
	/**
	 * Returns the lowercase hex MD5 of ba, 32 characters for the 16-byte digest; any error,
	 * including a null ba, yields the empty string.
	 */
	public static String calcMD5(byte[] ba) {
		
		String strMD5 = "";		
		try {
			// Compute MD5 checksum
			MessageDigest md5 = MessageDigest
					.getInstance("MD5");
			// Add To MD5 array
			md5.update(ba, 0, ba.length);
			// Compute hash value
			byte[] digest = md5.digest();
			// Base16 encoding
			char[] alphabet = "0123456789abcdef".toCharArray();
			char[] hex = new char[digest.length * 2];
			for (int j = 0; j < digest.length; j++) {
				// High nibble first, so byte 0xA3 becomes "a3"; the 0x0f mask drops the sign bits
				// that >> copies in for negative bytes.
				hex[j * 2] = alphabet[(digest[j] >> 4) & 0x0f];
				hex[j * 2 + 1] = alphabet[(digest[j] >> 0) & 0x0f];
			}
			// Build hex string
			strMD5 = new String(hex);
		} catch (Exception e) {
			// Do nothing
		}
		
		return strMD5;
		
	}
	
	/**
	 * Reads is through MD5 in BUFFER_SIZE chunks and returns the same hex form as the byte
	 * version. Here a failure yields null instead of the empty string, and is is not closed.
	 */
	public static String calcMD5(InputStream is) {
		
		String strMD5 = null;
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			// Do Streaming Computation
			int iLen = 0;
			byte[] baBuff = new byte[BUFFER_SIZE];

			while (iLen != -1) {
				iLen = is.read(baBuff);
				if (iLen > 0) {
					md5.update(baBuff, 0, iLen);
				}
			}
			
			// Compute hash value
			byte[] digest = md5.digest();
			// Base16 encoding
			char[] alphabet = "0123456789abcdef".toCharArray();
			char[] hex = new char[digest.length * 2];
			for (int j = 0; j < digest.length; j++) {
				hex[j * 2] = alphabet[(digest[j] >> 4) & 0x0f];
				hex[j * 2 + 1] = alphabet[(digest[j] >> 0) & 0x0f];
			}
			
			// Build hex string
			strMD5 = new String(hex);
		} catch (Exception e) {
			// Do nothing
		}
		return strMD5;
	}
	
	/**
	 * Replaces the text after the last dot with pk7, e.g. "app.conf" gives "app.pk7". A name with
	 * no dot or only a leading dot gives null.
	 */
	public static String calcEncryptedConfigFileName(String strConfigFileName) {
		String strEncryptedFileName = null;
		
		int iIndex = strConfigFileName.lastIndexOf('.');
		if (iIndex > 0 &&
			iIndex < strConfigFileName.length()) {
			strEncryptedFileName = strConfigFileName.substring(0, iIndex) + "." +
								   CryptoUtil.ENCRYPT_CONFIG_EXT;
		}
		
		return strEncryptedFileName;
	}
}

/*
 * Wraps the Bouncy Castle OpenPGP API to encrypt, optionally sign, decrypt and optionally verify
 * streams, and to look up and check keys in key ring collections. On the write side, the public
 * encrypt and signAndEncrypt methods both call signEncrypt, which stacks armor, encryption and
 * optional compression onto the caller's stream and hands the innermost stream to
 * writeFileToLiteralData. That method emits the literal packet, framed by one-pass signature
 * packets when signing. On the read side, decrypt and decryptAndVerify both call decryptVerify,
 * which peels the same layers back off in reverse and passes the literal data to writeData or
 * writeDataVerifySigature. Every operation names the provider through SECURITY_PROVIDER, which the
 * static initializer registers once when the class loads.
 */
package com.galrotia.common.crypto.PGP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.util.Date;
import java.util.Iterator;

import javax.naming.ConfigurationException;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * BC PGP wrapper
 */
public class HSPGPUtil {

	// STATIC

	/** Buffer size. */
	public static int BUFFER_SIZE = 4096;
	/** Security provider name. */
	public static String SECURITY_PROVIDER = "BC";

	static {
		// Registers the Bouncy Castle provider when the class loads, so that every later call
		// naming SECURITY_PROVIDER can resolve it; adding the same provider again does not replace
		// an earlier registration.
		Security.addProvider(new BouncyCastleProvider());
	}


	// Encrypts for every public key given.
	public void encrypt(
		InputStream in
        ,OutputStream out
        ,PGPPublicKey[] encKey
        ,String fileName
        ,ENC_ALG encAlg
        ,COMP_ALG compAlg
        ,boolean armor
        ,boolean withIntegrityCheck
	) throws IOException, PGPSigningException, PGPException, ConfigurationException {

		// Passes null for all signing inputs and false for isSigned; validateSignEncryptParams
		// then skips the signing checks, and writeFileToLiteralData writes no signature packets.
		signEncrypt( in
				,out
				,encKey
				,fileName
				,encAlg
				,compAlg
				,armor
				,withIntegrityCheck
				,null  //signingKey
				,null  //signingUserId
				,null  //hashAlgorithm
				,null  //signingKeyPassword
				,false //isSigned
		);

	}

	/**
	 * Same as encrypt, but the output is also signed with the first signing key found for
	 * signingUserID in signingKey, unlocked with signingKeyPassword.
	 */
	public void signAndEncrypt(
		InputStream in
        ,OutputStream out
        ,PGPPublicKey[] encKey
        ,String fileName
        ,ENC_ALG encAlg
        ,COMP_ALG compALG
        ,boolean armor
        ,boolean withIntegrityCheck
        ,PGPSecretKeyRingCollection signingKey
        ,String signingUserID
        ,HASH_ALG hashAlgorithm
        ,char[] signingKeyPassword
	) throws IOException, PGPSigningException, PGPException, ConfigurationException {

		signEncrypt( in
				,out
				,encKey
				,fileName
				,encAlg
				,compALG
				,armor
				,withIntegrityCheck
				,signingKey

				,signingUserID
				,hashAlgorithm
				,signingKeyPassword
				,true //isSigned
		);

	}


	/**
	 * Shared body of encrypt and signAndEncrypt; isSigned chooses whether the signing arguments
	 * are checked and used. The caller's out stream is closed before this method returns, whether
	 * it succeeds or throws after validation.
	 */
	protected void signEncrypt(
		InputStream in
        ,OutputStream out
        ,PGPPublicKey[] encKey
        ,String fileName
        ,ENC_ALG encAlg
        ,COMP_ALG compALG
        ,boolean armor
        ,boolean withIntegrityCheck
        ,PGPSecretKeyRingCollection signingKey
        ,String signingUserID
        ,HASH_ALG hashAlgorithm
        ,char[] signingKeyPassword
        ,boolean isSigned
	) throws IOException, PGPSigningException, PGPException, ConfigurationException {
		// out_ becomes the outermost of the layered streams (buffer, then armor); the caller's own
		// reference stays unchanged.
		OutputStream out_ = out; // Use this as wrapper
		// Buffering is added only when the stream is not already buffered, so a caller's
		// BufferedInputStream is not wrapped twice.
		if (! (in instanceof BufferedInputStream) ) {
			in = new BufferedInputStream(in);
		}
		if (! (out_ instanceof BufferedOutputStream) ) {
			out_ = new BufferedOutputStream(out_);
		}

		// Validate input
		StringBuilder sbErrMsg = validateSignEncryptParams(in, out_, encKey
		        ,fileName, encAlg, compALG, armor, withIntegrityCheck, signingKey
		        ,signingUserID, hashAlgorithm, signingKeyPassword, isSigned);
		// All problems are reported in one message, e.g. "Encrypt params invalid:  Source Stream
		// is null:  Filename not provided"; nothing has been written at this point.
		if (sbErrMsg.length() > 0) {
			throw new ConfigurationException( "Encrypt params invalid"+ sbErrMsg.toString());
		}

        PGPCompressedDataGenerator  comData     = null;
        PGPEncryptedDataGenerator   cPk         = null;

        try {

        	// Armor wraps everything that follows, so the encrypted, compressed and literal
        	// packets all end up base64-encoded.
        	if (armor) {
           		out_ = new ArmoredOutputStream(out_);
           	}

           	// The int from encAlg.value() picks the symmetric cipher; withIntegrityCheck adds a
           	// modification detection code that decryptVerify later checks via encData.verify().
           	cPk = new PGPEncryptedDataGenerator(encAlg.value()
           			,withIntegrityCheck
           			,new SecureRandom()
           			,HSPGPUtil.SECURITY_PROVIDER);

			// Each key gets its own encrypted copy of the session key, so a holder of any one
			// matching secret key can decrypt; the validation above guarantees at least one key.
			for (int i = 0; i < encKey.length; i++ ) {
				PGPPublicKey pubKey = encKey[i];
				cPk.addMethod(pubKey);
			}

            // 64 KB buffer for partial packet output
            OutputStream    cOut = cPk.open(out_, new byte[1 << 16]);

            // With UNCOMPRESSED no compression layer is created and comData stays null, so the
            // finally block skips closing it.
            if (compALG != COMP_ALG.UNCOMPRESSED) {
	            comData = new PGPCompressedDataGenerator(compALG.value());
	            cOut = comData.open(cOut);
            }

            // The 64 KB buffer sets the partial-packet size of the literal data; signing, when
            // asked for, also happens inside this call.
            writeFileToLiteralData(cOut
		                ,in
		                ,fileName
		                ,PGPLiteralData.BINARY
		                ,new byte[1 << 16]
		                ,signingKey, signingKeyPassword, signingUserID, hashAlgorithm, isSigned);
        }
		catch(IOException ioe) {
			// IOException, PGPSigningException and PGPException pass through unchanged; any other
			// exception is wrapped below.
			throw ioe;
		}
		catch(PGPSigningException pse) {
			throw pse;
		}
		catch(PGPException pgpe) {
			throw pgpe;
		}
		catch(Exception e) {
			// Wraps, for example, NoSuchProviderException or a RuntimeException from signing as a
			// PGPException that carries the original cause.
			throw new PGPException(e.getMessage(), e);
		}
		finally {
			// Order matters: compression must flush before the encryption layer adds its integrity
			// packet, and armor (inside out_) writes its trailer only when it is closed last.
			if (comData != null) { comData.close(); }
			if (cPk != null) { cPk.close(); }
			if (out_ != null) { out_.close(); }
		}
    }

	// Verify plus decrypt
	public void decryptAndVerify(
		InputStream in
        ,OutputStream out
        ,PGPSecretKeyRingCollection pgpSec
        ,char[] passwd
        ,PGPPublicKeyRingCollection pgpPub
	) throws IOException, PGPSigningException, PGPException, ConfigurationException {

		// Requires the message to carry a one-pass signature that verifies against a key in
		// pgpPub; a message with literal data only is rejected.
		decryptVerify(in
			,out
			,pgpSec
			,passwd
			,pgpPub
			,true //isSigned
		);
	}

	// No Verify plus decrypt
	public void decrypt(
		InputStream in
        ,OutputStream out
        ,PGPSecretKeyRingCollection pgpSec
        ,char[] passwd
	) throws IOException, PGPSigningException, PGPException, ConfigurationException {

		// With isSigned false, a signed message is still accepted: its data is written and its
		// signature is not checked.
		decryptVerify(in
			,out
			,pgpSec
			,passwd
			,null  // pgpPub
			,false // isSigned
		);
	}


	/**
	 * Shared body of decrypt and decryptAndVerify. Any exception other than IOException,
	 * PGPSigningException or PGPException, including the IllegalArgumentExceptions thrown below,
	 * reaches the caller wrapped in a PGPException.
	 */
	protected void decryptVerify(
		InputStream in
        ,OutputStream out
        ,PGPSecretKeyRingCollection pgpSec
        ,char[] passwd
        ,PGPPublicKeyRingCollection pgpPub
        ,boolean isSigned

	) throws IOException, PGPSigningException, PGPException, ConfigurationException {
		if (! (in instanceof BufferedInputStream) ) {
			in = new BufferedInputStream(in);
		}
		if (! (out instanceof BufferedOutputStream) ) {
			out = new BufferedOutputStream(out);
		}

		// Validate input
		StringBuilder sbErrMsg = validateDecryptVerifyParams(in, out, pgpSec
			,passwd
			,pgpPub
			,isSigned);
		if (sbErrMsg.length() > 0)
			{ throw new ConfigurationException( "Decryption params invalid"+ sbErrMsg.toString()); }


		// getDecoderStream detects armored input and decodes it, so both armored and binary
		// messages are accepted.
		try {
			in = PGPUtil.getDecoderStream(in);

			PGPObjectFactory pgpOBF = new PGPObjectFactory(in);
			Object o = pgpOBF.nextObject();

			//the first object might be a PGP marker packet.
			PGPEncryptedDataList encDataList = null;
			// If the second object is not an encrypted data list either, the cast fails and the
			// ClassCastException is wrapped as a PGPException.
			if (o instanceof PGPEncryptedDataList) {
				encDataList = (PGPEncryptedDataList) o;
			} else {
				encDataList = (PGPEncryptedDataList) pgpOBF.nextObject();
			}

			IllegalArgumentException iaex = null;
			PGPPublicKeyEncryptedData encData = null;
			PGPSecretKey secKey = null;

	    	PGPPrivateKey privKey = null;

			//iterate through the PGPEncryptedData objects to try and find a key in our keyring that can decrypt this file
			Iterator iter = encDataList.getEncryptedDataObjects();
			// Walks the recipient entries and stops at the first key ID present in pgpSec; a
			// lookup that throws or returns null records an error and moves on to the next entry.
			while (privKey == null && iter.hasNext()) {
				encData = (PGPPublicKeyEncryptedData)iter.next();
				try {
					secKey = getSecretKey(pgpSec,encData.getKeyID());
				} catch (PGPException e) {
					iaex = new IllegalArgumentException("Secret key from encrypted message not found in key ring.  KeyID " + encData.getKeyID(),e);
					continue;
				}
				if (secKey != null) {
					break;
				} else {
					iaex = new IllegalArgumentException("Secret key from encrypted message not found in key ring.  KeyID " + encData.getKeyID());
				}
			}
			// Only reached when no entry matched; the error recorded for the last entry tried is
			// thrown.
			if (iaex != null && secKey == null) {
				throw iaex;
			}
			// A wrong password makes extraction throw; the exception is dropped here so that the
			// null check below reports it with the key ID.
			try {
				privKey = extractPrivateKey(secKey, passwd);
			} catch (PGPException e) {
				// a null private key is reported below
			}
			// No other cause is checked, so the message names a wrong password even if extraction
			// failed for another reason.
			if (privKey == null) {
				throw new IllegalArgumentException("Private key for message not found for KeyID " + encData.getKeyID() + " most likely reason: invalid password.");
			}


			InputStream isEncData = null;
			try {
			    // Decrypts the session key with privKey; the returned stream gives the plaintext
			    // packets.
			    isEncData = encData.getDataStream(privKey, SECURITY_PROVIDER);
			}
			catch(PGPException e) {
				throw new PGPException("PGP Decryption/Verification failed, most likely due to corruption of the secret key ring or the input (encrypted) data.", e);
			}

			PGPObjectFactory pgpObjFact = new PGPObjectFactory(isEncData);

			Object oMsg = pgpObjFact.nextObject();

			// Compressed data is unwrapped one level, and the next object is read from the
			// decompressed stream.
			if (oMsg instanceof PGPCompressedData) {
				PGPCompressedData compData = (PGPCompressedData) oMsg;
				InputStream isComp = new BufferedInputStream(compData.getDataStream());
				pgpObjFact = new PGPObjectFactory(isComp);
				oMsg = pgpObjFact.nextObject();
			}

			// Plain literal data carries no signature, so it is accepted only when isSigned is
			// false.
			if (oMsg instanceof PGPLiteralData) {
				if (isSigned) {
					throw new PGPSigningException("Payload signature missing");
				}
				writeData( (PGPLiteralData) oMsg, out);
			} else if (oMsg instanceof PGPOnePassSignatureList) {

				// Writes the data and, when isSigned is true, checks the trailing signature;
				// returns true without checking when isSigned is false.
				boolean bVerified = writeDataVerifySigature(pgpObjFact
						,(PGPOnePassSignatureList)oMsg
						, pgpPub
						, out
						, isSigned);

				if (!bVerified) {
					throw new PGPSigningException("Payload signature failed validation");
				}

			} else {

				throw new PGPException("Message is not a simple encrypted file - type unknown");
			}

			// verify() checks the modification detection code over the data already read, so this
			// must come after the payload has been written.
			if (encData.isIntegrityProtected()) {

				if (!encData.verify()) {

					throw new PGPException("Message failed integrity check");
				}
			}
		}
		catch(IOException ioe) {
			throw ioe;
		}
		catch(PGPSigningException pse) {
			throw pse;
		}
		catch(PGPException pgpe) {
			throw pgpe;
		}
		catch(Exception e) {
			// Covers, among others, the IllegalArgumentExceptions above; the caller sees a
			// PGPException whose cause holds the original.
			throw new PGPException(e.getMessage(), e);
		}
	}


	/**
	 * Copies the literal data's contents to out and always closes out, including when the copy
	 * throws.
	 */
	protected void writeData(PGPLiteralData litData
			, OutputStream out
	)
	throws IOException, PGPException {

		if (out == null) {
			throw new PGPException("Output stream target was null, could not write");
		}

		InputStream isLitData = litData.getInputStream();
		try {
			byte[] baBufWork = new byte[BUFFER_SIZE];
			int iLen = 0;
			// Stops when read returns -1 at end of stream (or 0); each chunk is at most
			// BUFFER_SIZE bytes.
			while ((iLen = isLitData.read(baBufWork)) > 0) {
				out.write(baBufWork, 0 , iLen);
			}
		}
		finally {
			// Closing flushes the BufferedOutputStream added by decryptVerify and closes the
			// caller's stream beneath it.
			if (out != null) { out.close(); }
		}
	}


	/**
	 * Reads the literal packet that follows the one-pass signature list and writes it to out. When
	 * isSigned is true, it feeds the same bytes to the one-pass signature and checks them against
	 * the signature list that follows the data. Returns whether a signature verified, or true when
	 * isSigned is false.
	 */
	protected boolean writeDataVerifySigature(PGPObjectFactory pgpObjFact
			, PGPOnePassSignatureList onePassSigList
			, PGPPublicKeyRingCollection pgpPub
			, OutputStream out
			, boolean isSigned
	)
	throws Exception {

		if (out == null) {
			throw new PGPException("Output stream target was null, could not write");
		}

		PGPOnePassSignature onePassSig =null;


		if (isSigned) {

			// Only the first one-pass signature is used; its key ID selects the verification key
			// from pgpPub.
			onePassSig = onePassSigList.get(0);

			//get the corresponding public key from the keyring
			PGPPublicKey pubKey = pgpPub.getPublicKey(onePassSig.getKeyID());

			onePassSig.initVerify(pubKey, SECURITY_PROVIDER);

		}

		//the literal data follows the one-pass signature list
	    PGPLiteralData litData = (PGPLiteralData)pgpObjFact.nextObject();

		InputStream isLitData = null;

		try {
			isLitData = litData.getInputStream();

			byte[] baBufWork = new byte[BUFFER_SIZE];
			int iLen = 0;
			while ((iLen = isLitData.read(baBufWork)) > 0) {
				out.write(baBufWork, 0 , iLen);

				if (isSigned) {
					// update(byte[]) hashes the whole array, so a short read must be copied first:
					// with BUFFER_SIZE 4096 and a final read of 1000 bytes, only a 1000-byte copy
					// is hashed, not 3096 stale bytes.
					if (iLen < baBufWork.length) {
						byte[] baTemp = new byte[iLen];
						for (int i=0;i<baTemp.length;i++) {
							baTemp[i] = baBufWork[i];
						}
						onePassSig.update(baTemp);
					}
					else {
						onePassSig.update(baBufWork);
					}
				}
			}
		}
		finally {
			// Both streams are closed even if the copy fails; the signature list is read only
			// after the literal stream is finished.
			if (isLitData != null) { isLitData.close(); }
			if (out != null) { out.close(); }
		}

		boolean bIsVerified = false;
		if (isSigned) {

			// The signature packets come after the literal data; the loop ends on the first one
			// that verifies, and an empty list leaves the result false.
			PGPSignatureList sigList = (PGPSignatureList)pgpObjFact.nextObject();

			//iterate through all of the signatures until one of them verifies
			for (int i = 0; i < sigList.size(); i++) {
				PGPSignature sig = sigList.get(i);
				bIsVerified = onePassSig.verify(sig);

				if (bIsVerified) {
					break;
				}
			}
		}
		else {
			// When isSigned is false, success is reported without checking any signature.
			bIsVerified = true;
		}

		return bIsVerified;
	}

	/**
	 * Writes in as one literal data packet to out, named fileName, and, when isSigned is true,
	 * places a one-pass signature header before the packet and the signature after it. buffer sets
	 * the partial-packet size, and the work buffer used for reading has the same length.
	 */
	private void writeFileToLiteralData(
			OutputStream out
			, InputStream in
			, String fileName
			, char fileType
			, byte[] buffer
        	,PGPSecretKeyRingCollection signingKey
        	,char[] signingKeyPassword
        	,String signingUserID
        	,HASH_ALG hashAlgorithm
        	,boolean isSigned
	)
	throws Exception {

	    Date dateModified = null;
	    File file = new File(fileName);
	    // Uses the file's modification time if fileName names an existing local file, and the
	    // current time otherwise.
	    if (file.exists()) {
	    	dateModified = new Date(file.lastModified());
	    }
	    else {
	    	dateModified =  new Date();
	    }

	    PGPSignatureGenerator sigGen = null;
	    if (isSigned) {

			// private key for signing
			PGPSecretKey secKey = getSigningSecretKey(signingKey, signingUserID);

			sigGen = createSigGen(secKey, signingKeyPassword, hashAlgorithm.value());

		    // The one-pass header must come before the literal packet so that a reader can hash
		    // the data while streaming it; false marks it as the last one-pass signature.
		    sigGen.generateOnePassVersion(false).encode(out);
	    }

	    PGPLiteralDataGenerator literalDataGen = new PGPLiteralDataGenerator();
	    OutputStream pOut = null;
	    try {

	    	// Supplying a buffer makes the generator write partial-length packets, so the total
	    	// input length need not be known in advance.
	    	pOut = literalDataGen.open(out
	    			, fileType
	    			, fileName
	    			, dateModified
	    			, buffer);

	        byte[] baBufWork = new byte[buffer.length];
	        int iLen = 0;
	        while ((iLen = in.read(baBufWork)) > 0) {

	        	pOut.write(baBufWork,0,iLen);


	        	if (isSigned) {
					// Same short-read copy as in writeDataVerifySigature, so that only the bytes
					// actually read are hashed.
					if (iLen < baBufWork.length) {
						byte[] baTemp = new byte[iLen];
						for (int i=0;i<baTemp.length;i++) {
							baTemp[i] = baBufWork[i];
						}
						sigGen.update(baTemp);
					}
					else {
						sigGen.update(baBufWork);
					}
	        	}
	        }

	    }
		finally {
		    // The literal packet must be closed before the signature packet is written, or the
		    // signature would land inside the literal data.
		    if (literalDataGen != null) { literalDataGen.close(); }
		}

		if (isSigned) {
	    	// Hashing has covered every byte written above; the resulting signature packet closes
	    	// the one-pass frame begun at the header.
	    	sigGen.generate().encode(out);
		}
	}


	/**
	 * Returns the key with this ID only if it can encrypt; a missing key and a signing-only key
	 * both give null.
	 */
	public PGPPublicKey getPublicKey(PGPPublicKeyRingCollection pub, long id)
	throws PGPException {



		PGPPublicKey pubKey = pub.getPublicKey(id);

		if (pubKey != null && pubKey.isEncryptionKey()) {
			return pubKey;
		}

		return null;
	}


	/**
	 * Accepts armored or binary key ring data; any failure while parsing yields null instead of an
	 * exception.
	 */
	public PGPPublicKeyRingCollection getPublicKeyCollection(InputStream pub) {

        PGPPublicKeyRingCollection pgpPub = null;
        try {
	        InputStream is = PGPUtil.getDecoderStream(pub);
			pgpPub = new PGPPublicKeyRingCollection(is);
        }
        catch (Exception e) {
        	// Do Nothing
        }

        return pgpPub;
    }


	/**
	 * Same pattern as getPublicKeyCollection: armored or binary input, and null on any failure.
	 */
	public PGPSecretKeyRingCollection getSecretKeyCollection(InputStream sec) {

        PGPSecretKeyRingCollection pgpSec = null;
        try {
	        InputStream is = PGPUtil.getDecoderStream(sec);
			pgpSec = new PGPSecretKeyRingCollection(is);
        }
        catch (Exception e) {
        	// Do Nothing
        }

        return pgpSec;
    }


	/**
	 * Returns the matching secret key, or null when no ring in sec holds this key ID.
	 */
	public PGPSecretKey getSecretKey(PGPSecretKeyRingCollection sec, long id)
	throws PGPException {

		PGPSecretKey secKey = sec.getSecretKey(id);
		if (secKey == null) {

			return null;
		}
		return secKey;
	}

	/**
	 * Unlocks secKey with keyPassword and sets up a generator for a binary document signature
	 * using the key's own public-key algorithm and the given hash algorithm id. A wrong password
	 * makes extraction throw before any generator is built.
	 */
	private PGPSignatureGenerator createSigGen(PGPSecretKey secKey
				, char[] keyPassword
				, int hashAlgorithm) throws IOException, PGPException, NoSuchProviderException, NoSuchAlgorithmException {

		PGPPrivateKey privKey = secKey.extractPrivateKey(keyPassword ,HSPGPUtil.SECURITY_PROVIDER);

		PGPSignatureGenerator sigGen = new PGPSignatureGenerator(secKey.getPublicKey().getAlgorithm()
	       	,hashAlgorithm, HSPGPUtil.SECURITY_PROVIDER);

		sigGen.initSign(PGPSignature.BINARY_DOCUMENT, privKey);

		@SuppressWarnings("unchecked")
		Iterator it = secKey.getPublicKey().getUserIDs();

        // Only the first user ID on the key is added, as a hashed signer user ID subpacket; a key
        // with no user IDs gets no subpackets.
        if (it.hasNext()) {
	        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
	        spGen.setSignerUserID(false, (String)it.next());
	        sigGen.setHashedSubpackets(spGen.generate());
        }

		return sigGen;
	}

	/**
	 * Searches the rings whose user ID matches userId exactly and takes the first
	 * encryption-capable key in each ring. A key that passes checkValidity is returned at once;
	 * otherwise the first encryption key found, even if it has expired or been revoked, is
	 * returned as a fallback. Throws only when no matching ring holds an encryption key.
	 */
	public PGPPublicKey getEncryptionPublicKey(PGPPublicKeyRingCollection publicKeyRing
			,String userId)
	throws PGPException {

		PGPPublicKey pgpPubKey = null;

		PGPPublicKey pgpPubKey_backup = null;


    	// The false argument turns off partial matching, so userId must equal a user ID stored on
    	// the key ring.
    	@SuppressWarnings("unchecked") Iterator itKeyrings = publicKeyRing.getKeyRings(userId, false);
    	while (itKeyrings.hasNext() && pgpPubKey == null) {
	        PGPPublicKeyRing keyring = (PGPPublicKeyRing)itKeyrings.next();

	    	@SuppressWarnings("unchecked") Iterator itPubkeys = keyring.getPublicKeys();
	    	while (pgpPubKey == null && itPubkeys.hasNext()) {

		        PGPPublicKey pubkey = (PGPPublicKey)itPubkeys.next();
	            if (pubkey.isEncryptionKey()) {
	                pgpPubKey =  pubkey;
	            }
	    	}

	    	// An expired or revoked key (checkValidity throws) is kept as a fallback, and the
	    	// search moves on to the next ring.
	    	if (pgpPubKey != null) {
	    		boolean isValid = false;
				try {
		    		isValid = checkValidity(pgpPubKey);
				}
				catch(Exception e) {
					isValid = false;
				}

	    		if (!isValid) {
	    			if (pgpPubKey_backup == null) {
	    				pgpPubKey_backup = pgpPubKey;
	    			}
	    			pgpPubKey = null;
	    		}
	    	}
    	}

    	// Only reached when no valid key was found; the first invalid encryption key found is
    	// used.
    	if (pgpPubKey == null && pgpPubKey_backup != null) {
    		pgpPubKey = pgpPubKey_backup;
    	}

    	if (pgpPubKey == null) {
    		throw new PGPException("Can't find encryption key in key ring for user[" + userId + "]");
    	}

		return pgpPubKey;
	}

	/**
	 * Returns the first signing-capable secret key across the rings whose user ID matches userId
	 * exactly; expiry and revocation are not checked.
	 */
	public PGPSecretKey getSigningSecretKey(PGPSecretKeyRingCollection secretKeyRing
			, String userId)
	throws PGPException {

		PGPSecretKey secKey = null;

    	@SuppressWarnings("unchecked") Iterator rIt = secretKeyRing.getKeyRings(userId, false);
    	while (secKey == null && rIt.hasNext()) {
	        PGPSecretKeyRing    kRing = (PGPSecretKeyRing)rIt.next();

	    	@SuppressWarnings("unchecked") Iterator kIt = kRing.getSecretKeys();
	    	while (secKey == null && kIt.hasNext()) {
	            PGPSecretKey    k = (PGPSecretKey)kIt.next();

	            if (k.isSigningKey()) {
	                secKey =  k;
	            }
	    	}
    	}

    	if (secKey == null) {
    		throw new PGPException("Can't find signing key in key ring for user[" + userId + "].");
    	}

		return secKey;
	}

	/**
	 * Unlocks the secret key with passPhrase; a wrong passphrase surfaces as a PGPException.
	 */
	public PGPPrivateKey extractPrivateKey(PGPSecretKey secretKey, char[] passPhrase)
		throws PGPException, NoSuchProviderException {

        return secretKey.extractPrivateKey(passPhrase, SECURITY_PROVIDER);
    }



	/**
	 * Returns true or throws; it never returns false. Expiry is tested before revocation, so an
	 * expired key that is also revoked is reported as expired.
	 */
	public boolean checkValidity(PGPPublicKey key) throws PGPException {

		Date createdDate = key.getCreationTime();
		long timeNowSecs = System.currentTimeMillis() / 1000;
		long timeCreatedSecs = createdDate.getTime() / 1000;
		long ageSecs = timeNowSecs - timeCreatedSecs;
		long validSecs = key.getValidSeconds();

		// validSecs 0 means no expiry. Example: created 100 days ago gives ageSecs 8,640,000; with
		// validSecs 2,592,000 (30 days), 2,592,000 < 8,640,000, so the key is reported as expired.
		if (validSecs > 0 && validSecs < ageSecs) {
			throw new PGPException("Expired Key with KeyID[ " + key.getKeyID() + " ]");
		}

		if (key.isRevoked()) {
			throw new PGPException("Revoked Key with KeyID[ " + key.getKeyID() + " ]");
		}

		return true;

	}


	/**
	 * Checks the self-signature that links key to its ring: for a master key, the certification of
	 * userID by the master key itself; for a subkey, the subkey binding signature from the master
	 * key. Only the first matching signature is checked. Returns true or throws.
	 */
	public boolean checkCertificationSignatures(PGPPublicKeyRingCollection keyring,
			  PGPPublicKey key, String userID) throws PGPException, NoSuchProviderException, SignatureException {

		PGPPublicKey masterKey = null;
		// The master key of the ring that contains key is needed, because both branches verify
		// against it.
		PGPPublicKeyRing keyHolder = keyring.getPublicKeyRing(key.getKeyID());
		Iterator itKeyHolder = keyHolder.getPublicKeys();
		while (itKeyHolder.hasNext() && masterKey == null) {
			PGPPublicKey pubKey = (PGPPublicKey) itKeyHolder.next();
			if (pubKey.isMasterKey()) {
				masterKey = pubKey;
			}
		}

		boolean isMaster = key.isMasterKey();
		// The signature must be a default, casual or positive certification issued by the master
		// key's own ID.
		if (isMaster) {
			boolean foundSelfSignature = false;
			Iterator itSignatures = key.getSignatures();
			while (itSignatures.hasNext() && !foundSelfSignature) {
				PGPSignature signature = (PGPSignature) itSignatures.next();
				if ((signature.getSignatureType() == PGPSignature.DEFAULT_CERTIFICATION
						|| signature.getSignatureType() == PGPSignature.CASUAL_CERTIFICATION
						|| signature.getSignatureType() == PGPSignature.POSITIVE_CERTIFICATION)
						&& (signature.getKeyID() == masterKey.getKeyID())) {
					foundSelfSignature = true;
					signature.initVerify(masterKey, SECURITY_PROVIDER);
					boolean valid = signature.verifyCertification(userID,
							masterKey);
					if (!valid) {
						throw new PGPException(
								"Failed to verify certification of UserID: [ "
										+ userID
										+ "] against master key with KeyID: [ "
										+ masterKey.getKeyID() + "]");
					}
				}
			}
			if (!foundSelfSignature) {
				throw new PGPException(
						"Unable to find a self certification for UserID: [ "
								+ userID + "] ");
			}
		}

		else {
			// Any SUBKEY_BINDING signature counts; its issuer is not compared, and it is verified
			// against the master key.
			boolean foundSubkeySignature = false;
			Iterator itSignatures = key.getSignatures();
			while (itSignatures.hasNext() && !foundSubkeySignature) {
				PGPSignature signature = (PGPSignature) itSignatures.next();
				if (signature.getSignatureType() == PGPSignature.SUBKEY_BINDING) {
					foundSubkeySignature = true;
					signature.initVerify(masterKey, SECURITY_PROVIDER);
					boolean valid = signature.verifyCertification(masterKey,
							key);
					if (!valid) {
						throw new PGPException(
								"Failed to verify subkey certification of key with KeyID: [ "
										+ key.getKeyID()
										+ "] against master key with KeyID: [ "
										+ masterKey.getKeyID() + "]");
					}
				}
			}
			if (!foundSubkeySignature) {
				throw new PGPException(
						"Unable to find a subkey certification for KeyID: [ "
								+ key.getKeyID() + "] ");
			}
		}

		return true;
	}

	/**
	 * Check a key is trusted by determining if a key is signed by the current
	 * user.
	 *
	 * @param pubKeyRing
	 * @param userID_self
	 * @param userID_target
	 * @param iValidDepth
	 * @return true if trusted; otherwise an exception is thrown
	 * @throws PGPException
	 * @throws NoSuchProviderException
	 * @throws SignatureException
	 */
	public boolean isKeyTrusted(PGPPublicKeyRingCollection pubKeyRing,
			String userID_self, String userID_target, int iValidDepth)
			throws PGPException, NoSuchProviderException, SignatureException {

		// Depth 0 accepts without any lookup; depth 1 checks for a certification on the target's
		// master key made by the self master key; any other depth throws.
		if (iValidDepth == 0) {
			return true;
		}

		else if (iValidDepth == 1) {

			PGPPublicKey publicKeySelf = null;
			Iterator itSelf = pubKeyRing.getKeyRings(userID_self);
			while (itSelf.hasNext() && publicKeySelf == null) {
				PGPPublicKeyRing keyringSelf = (PGPPublicKeyRing) itSelf.next();
				Iterator itPubkeysSelf = keyringSelf.getPublicKeys();
				while (publicKeySelf == null && itPubkeysSelf.hasNext() ) {
					PGPPublicKey pubkey = (PGPPublicKey) itPubkeysSelf.next();
					if (pubkey.isMasterKey()) {
						publicKeySelf = pubkey;
					}
				}
			}

			PGPPublicKey publicKeyTarget = null;
			Iterator itTarget = pubKeyRing.getKeyRings(userID_target);
			while (itTarget.hasNext() && publicKeyTarget == null) {
				PGPPublicKeyRing keyringTarget = (PGPPublicKeyRing) itTarget.next();
				Iterator itPubkeysTarget = keyringTarget.getPublicKeys();
				while (publicKeyTarget == null && itPubkeysTarget.hasNext() ) {
					PGPPublicKey pubkey = (PGPPublicKey) itPubkeysTarget.next();
					if (pubkey.isMasterKey()) {
						publicKeyTarget = pubkey;
					}
				}
			}


			if (publicKeySelf == null) {
				throw new PGPException(
						"Unable to find public key in keyring for self userID: ["
								+ userID_self + "]");
			}

			if (publicKeyTarget == null) {
				throw new PGPException(
						"Unable to find public key in keyring for target userID: ["
								+ userID_target + "]");
			}

			// Looks for a default, casual or positive certification issued by the self master
			// key's ID; only the first such signature is verified, and it must cover
			// userID_target.
			boolean foundSignatureSignedBySelf = false;
			Iterator itSignatures = publicKeyTarget.getSignatures();
			while (itSignatures.hasNext() && !foundSignatureSignedBySelf) {
				PGPSignature signature = (PGPSignature) itSignatures.next();
				if ((signature.getSignatureType() == PGPSignature.DEFAULT_CERTIFICATION
						|| signature.getSignatureType() == PGPSignature.CASUAL_CERTIFICATION
						|| signature.getSignatureType() == PGPSignature.POSITIVE_CERTIFICATION)
						&& (signature.getKeyID() == publicKeySelf
								.getKeyID())) {
					foundSignatureSignedBySelf = true;
					signature.initVerify(publicKeySelf, SECURITY_PROVIDER);
					boolean valid = signature.verifyCertification(userID_target, publicKeyTarget);
					if (!valid) {
						throw new PGPException(
								"Failed to verify certification of PublicKey: [ "
										+ publicKeyTarget.getKeyID()
										+ "] against master key with KeyID: [ "
										+ publicKeySelf.getKeyID() + "]");
					}
				}
			}
			if (!foundSignatureSignedBySelf) {
				throw new PGPException(
						"Unable to find a Signature on PublicKey: [ "
								+ publicKeyTarget.getKeyID()
								+ "] signed by KeyID: [ "
								+ publicKeySelf.getKeyID() + "]");
			}
		}
		else {
			throw new PGPException("Unsupported Depth [" + iValidDepth + "] given in trust check");
		}
		return true;
	}


	/**
	 * Collects every problem as a ":  "-prefixed message, so an empty builder means the arguments
	 * passed. out is not checked, and the signing fields are checked only when isSigned is true.
	 */
	protected StringBuilder validateSignEncryptParams(InputStream in
	        ,OutputStream out
	        ,PGPPublicKey[] encKey
	        ,String fileName
	        ,ENC_ALG encAlg
	        ,COMP_ALG compALG
	        ,boolean armor
	        ,boolean withIntegrityCheck
	        ,PGPSecretKeyRingCollection signingKey
	        ,String signingUserID
	        ,HASH_ALG hashAlgorithm
	        ,char[] signingKeyPassword
	        ,boolean isSigned
	) {

		StringBuilder sbErrMsg = new StringBuilder();

		if (in == null) {
			sbErrMsg.append(":  Source Stream is null");
		}

		if (encKey == null || encKey.length == 0) {
			sbErrMsg.append(":  Public key for encryption not provided");
		}

		if (fileName == null || fileName.length() == 0) {
			sbErrMsg.append(":  Filename not provided");
		}

		if (encAlg == null) {
			sbErrMsg.append(":  Encryption algorithm not provided");
		}

		if (compALG == null) {
			sbErrMsg.append(":  Compression algorithm not provided");
		}

		if (isSigned) {

			if (signingKey == null || signingKey.size() == 0) {
				sbErrMsg.append(":  Secret key ring null or empty");
			}

			if (signingUserID == null || signingUserID.length() == 0) {
				sbErrMsg.append(":  Secret user id not provided");
			}

			if (hashAlgorithm == null) {
				sbErrMsg.append(":  Hash algorithm not provided");
			}

			if (signingKeyPassword == null || signingKeyPassword.length == 0) {
				sbErrMsg.append(":  Secret key ring password not provided");
			}

		}

		return sbErrMsg;
	}


	/**
	 * Same contract as validateSignEncryptParams; the public key ring is required only when
	 * isSigned is true, since decrypt alone passes null.
	 */
	protected StringBuilder validateDecryptVerifyParams(InputStream in
	        ,OutputStream out
	        ,PGPSecretKeyRingCollection pgpSec
	        ,char[] passwd
	        ,PGPPublicKeyRingCollection pgpPub
	        ,boolean isSigned
	) {


		StringBuilder sbErrMsg = new StringBuilder();

		if (in == null) {
			sbErrMsg.append(":  Source Stream is null");
		}

		if (pgpSec == null || pgpSec.size() == 0) {
			sbErrMsg.append(":  Secret key ring null or empty");
		}

		if (passwd == null || passwd.length == 0) {
			sbErrMsg.append(":  Secret key ring password not provided");
		}

		if (isSigned) {

			if (pgpPub == null || pgpPub.size() == 0) {
				sbErrMsg.append(":  public key ring null or empty");
			}

		}

		return sbErrMsg;
	}


    // TEST CODE
	public static void main(
		String[] args)
	throws Exception
	{
		// With no arguments, prints usage and returns; an unknown first argument prints the
		// shorter usage line at the end.
		if (args.length == 0) {
			System.err.println("Usage: -[e/d] source_file target_file keyfile password userid");
			return;
		}

		HSPGPUtil pgpUtil = new HSPGPUtil();

		if (args[0].equals("-e"))
		{
			FileInputStream fisSource = new FileInputStream(args[1]);
			// Encryption mode: args[1] source, args[2] target (".asc" is appended), args[3] public
			// ring, args[4] user ID, args[5] secret ring, args[6] password.
			FileOutputStream fosTarget = new FileOutputStream(args[2] + ".asc");
			FileInputStream fisPubKey = new FileInputStream(args[3]);

			FileInputStream fisSecKey = new FileInputStream(args[5]);

			// public key ring for encryption.
			PGPPublicKeyRingCollection pubKeyRingCol = pgpUtil.getPublicKeyCollection(fisPubKey);

			// get first encryption public key.
			PGPPublicKey[] aPubKey = { pgpUtil.getEncryptionPublicKey(pubKeyRingCol, args[4]) } ;

			// private key for signing
			PGPSecretKeyRingCollection secKeyRingCol = pgpUtil.getSecretKeyCollection(fisSecKey);
			// The same user ID, args[4], selects both the encryption key above and the signing
			// key.
			String strSecKeyUserID = args[4];
			String password = args[6];
			char[] caPassword = password.toCharArray();

			// File name
			String strFileName = args[1];

			// armor ?
			boolean bArmor = true;

			// check integrity ?
			boolean bIntegrityCheck = true;

			pgpUtil.signAndEncrypt(fisSource
					,fosTarget
					,aPubKey
					,strFileName
					,ENC_ALG.TRIPLE_DES
					,COMP_ALG.ZIP
					,bArmor
					,bIntegrityCheck
					,secKeyRingCol
					,strSecKeyUserID
					,HASH_ALG.SHA1
					,caPassword);
		}
		else if (args[0].equals("-d"))
		{
			// Decryption mode: args[1] source, args[2] target, args[3] secret ring, args[4]
			// password, args[5] public ring for verification.
			FileInputStream fisSource = new FileInputStream(args[1]);
			OutputStream osTarget = new FileOutputStream(args[2]);

			FileInputStream fisSecretKeyCol = new FileInputStream(args[3]);
			PGPSecretKeyRingCollection secKeyRingCol = pgpUtil.getSecretKeyCollection(fisSecretKeyCol);
			char[] caPassword = args[4].toCharArray();

			PGPPublicKeyRingCollection pubKeyRingCol = pgpUtil.getPublicKeyCollection(new FileInputStream(args[5]));

			pgpUtil.decryptAndVerify(fisSource
					,osTarget
					,secKeyRingCol
					,caPassword
					,pubKeyRingCol);
		}
		else
		{
			System.err.println("Usage: -e source_file key_file target_file");
		}
	}

}

package com.galrotia.pcftc;

import com.galrotia.common.crypto.PKCS7.CryptoService;

import java.io.File;

/**
 * Command-line tool that decrypts a PKCS#7 file with a key from a keystore. The alias is passed as
 * null when it is omitted.
 */
public class Recover
{
	
	public static void main(String[] args)
	{
		String strSource = null;
		String strTarget = null;
		String strKeyStore = null;
		String strPassword = null;
		String strAlias = null;
		File fileSource = null;
		File fileTarget = null;
		File fileKeyStore = null;
		CryptoService service = null;
		
		if (args.length < 4)
		{
			System.out.println ("Usage: [SOURCE_FILE] [TARGET_FILE] [KEYSTORE_FILE] [PASSWORD] [ALIAS (Optional)]");
			System.exit (-1);
		}
		
		strSource = args[0];
		strTarget = args[1];
		strKeyStore = args[2];
		strPassword = args[3];
		strAlias = null;
		if (args.length > 4)
		{
			strAlias = args[4];
		}
		
		// Initialize.
		fileSource = new File (strSource);
		fileTarget = new File (strTarget);
		fileKeyStore = new File (strKeyStore);
		
		// Failures are printed and end the program with exit status 1.
		try
		{
			// Decrypt the source to the target using the keystore and alias.
			service = new CryptoService();
			service.pkcs7DecryptFile (fileSource, fileTarget, fileKeyStore, strAlias, strPassword.toCharArray());
		}
		catch (Exception e)   // All exceptions (checked / unchecked)!
		{
			// Print the stack trace.
			e.printStackTrace();
			System.exit(1);
		}
		
		return;
	}


}   // public class Recover

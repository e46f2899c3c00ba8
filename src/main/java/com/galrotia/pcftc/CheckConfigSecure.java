package com.galrotia.pcftc;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utility class for checking if config is secure.
 */
public class CheckConfigSecure
{

    /**
     * Marks an encrypted config: written first by ChangePassword and skipped before decryption.
     */
    public static final String ENCRYPTED_CONFIG_PREFIX = "ZZZ.";
    
	/**
	 * @param args
	 */
	public static void main(String[] args)
    {
		if(args.length < 1)
        {
			System.out.println("Usage: [CONFIG_FILE]");
			System.exit(-1);
		}
			
		boolean isEncrypted = isConfigFileEncrypted(args[0]);		

		//exit code 1 signals an encrypted config, 0 a plaintext one
		if (isEncrypted)
        {
			System.exit(1);
        } 
		else 
        {
			System.exit(0);			
		}		
	}
	
	protected static boolean isConfigFileEncrypted(String strConfigFileName)
    {
		boolean bIsConfigFileEncrypted = false;

		FileInputStream fis = null;
		try
        {
			fis = new FileInputStream(strConfigFileName);			
			byte[] ba = new byte[CheckConfigSecure.ENCRYPTED_CONFIG_PREFIX.length()];
			// One read of four bytes. A shorter file leaves trailing zero bytes, so it never
			// matches.
			fis.read(ba);
			String str = new String(ba);
			if((str.equals(CheckConfigSecure.ENCRYPTED_CONFIG_PREFIX)))
            {
				bIsConfigFileEncrypted = true;			
			}
		}
		catch (Exception e)
        {
			//unreadable file is treated as not encrypted
		}
		finally
        {
			if (fis != null)
            {
				try
                {
					fis.close(); //ensure we don't lock the file
				}
				catch (IOException e)
                {
				}
				fis = null;
			}
		}
		return bIsConfigFileEncrypted;
	} // end isConfigFileEncrypted()
	
}

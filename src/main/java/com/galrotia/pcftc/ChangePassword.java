package com.galrotia.pcftc;

import com.galrotia.common.crypto.PKCS7.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;

/**
 *Utility class for changing encryption password.
 */
public class ChangePassword
{

    private String m_filePath = null;
    private String m_oldPassword = null;
    private String m_newPassword = null;

    private byte[] m_configClear = null;
    
    /**
     * Static so main can print the last failure's message after performChange returns.
     */
    private static String m_errorMessage = null;
    
	/**
	 * @param strConfigFile Name of config file
	 * @param strOldPassword Encryption password
	 * @param strNewPassword New encryption password
	 */
	public ChangePassword(String strConfigFile, String strOldPassword, String strNewPassword)
    {
		super();
		m_filePath = strConfigFile;
		m_oldPassword = strOldPassword;
		m_newPassword = strNewPassword;
	}	

	/**
	 * @param args
	 */
	public static void main(String[] args)
    {
		// Fewer than three arguments prints usage and exits with -1. Extra arguments are ignored.
		if (args.length < 3)
        {
			System.out.println("Usage:  [CONFIG_FILE] [OLD_PASSWORD] [NEW_PASSWORD]");
			System.exit(-1);
		}
        else
        {
			boolean success = false;
			ChangePassword changePassword = new ChangePassword(args[0],args[1],args[2]);
			success = changePassword.performChange();
			// On failure the message is printed, but main returns normally.
			if (!success) System.out.println(m_errorMessage);
		}
	}
	
	/**
	 * Perform password change.
	 * @return boolean indicating success or other than success.
	 */
	public boolean performChange()
	{
		boolean success = false;
		
		// Nothing is written unless validation passes: the passwords must differ, the old one must
		// decrypt the file, and the new one must satisfy PasswordUtil.
		if (this.validateAndInMemoryDecrypt())
        {
			//first, perform decryption using the old password- if that fails it is not a valid old password.
			try
            {
				// After this call the file on disk holds the decrypted content rather than the
				// encrypted form, which is kept here to be put back if the encryption fails.
				byte[] baConfigEncrypted = Files.readAllBytes(new File(m_filePath).toPath());
				this.doDecrypt(m_filePath,m_oldPassword);
				
				//now that the in-memory decryption of the ClientFileTransfer properties worked, perform the real encryption
				try
                {
					this.doEncrypt();
					success = true;
				}
				catch (Exception e)
                {
					m_errorMessage = "ERROR: Error encrypting file: [" + e.getMessage() + "]";
					Files.write(new File(m_filePath).toPath(), baConfigEncrypted);
				}
			} 
			catch (Exception e)
            {
				m_errorMessage = "ERROR: Old Password is not valid, password not changed";
			}
		}
					
		return success;
	} // end performChange()

	/**
	 * Validates new password, and performs in memory decryption
	 * to validate old password
	 * @return boolean success indicator for validation and in memory decryption
	 */
	private boolean validateAndInMemoryDecrypt()
	{
		boolean valid = true;
		
		// validate
		if (valid)
        {
			// Case-sensitive comparison; a null old password throws NullPointerException.
			if (m_oldPassword.equals(m_newPassword))
            {
				valid = false;
				m_errorMessage = "ERROR: Old and New passwords are the same, password not changed";
			}
		} // end if (valid)
		
		// decrypt
		if (valid)
        {
			L7dLogger logger = this.getLogger();			
			Properties properties = new Properties();
			try
            {
				File fileConfigFile = new File(m_filePath);
				byte[] clearBytes = this.decryptIntoByteArray(fileConfigFile);
				properties.load(new ByteArrayInputStream(clearBytes));
			}
			catch (Exception e)
            {
				valid = false;
				m_errorMessage = "ERROR: Old Password is not valid, password not changed";
			}
			
			if (valid)
            {
				String message = null;
				String ftaLogin = properties.getProperty("client_login");
				String ftaPassword = properties.getProperty("client_password");
				// Both keys must be present; their values are trimmed before the new password is
				// checked against them.
				if ((ftaLogin == null) || (ftaPassword == null))
				{
					message = "Error: Unable to extract required data from Config file [client_login] and [client_password].";
				}
				else
				{
					ftaLogin = ftaLogin.trim();
					ftaPassword = ftaPassword.trim();
					message = PasswordUtil.validatePassword(logger, m_newPassword, ftaLogin, ftaPassword);
				}//end if ((ftaLogin == null) || (ftaPassword == null))...else
				// validatePassword signals acceptance with null, otherwise it returns the message
				// to show.
				if (message != null)
				{
					valid = false;
					m_errorMessage = message;
				}
			} // end if (valid)		
		} // end if (valid)		

		return valid;
	} // end validateAndInMemoryDecrypt()
    
	/**
	 * Populates and returns a logger instance for use.
	 * 
	 * @return L7dLogger the newly created logger instance
	 */
	protected L7dLogger getLogger()
	{
		Locale locale = Locale.getDefault();
		// Throws MissingResourceException when no PCFTC bundle is found, and that escapes
		// performChange.
		ResourceBundle messages = ResourceBundle.getBundle("PCFTC",locale);
		L7dLogger logger = new L7dLogger(LogManager.getRootLogger());
		logger.setResourceBundle(messages);
		return logger;
	}
    
	/**
	 * @param strConfigFile File path and name to decrypt
	 * @param strOldPassword Password to use for decryption
	 * @throws Exception
	 */
	private void doDecrypt(String strConfigFile, String strOldPassword) throws Exception
    {
		File fileConfigFile = new File(strConfigFile);		
		
		//decrypt the file content with the old password
		m_configClear = this.decryptIntoByteArray(fileConfigFile);
				
		//write out tmp file
		File fileConfigFileTemp = new File(m_filePath + ".tmp");
		FileOutputStream fos = new FileOutputStream(fileConfigFileTemp);
		InputStream isClear = new ByteArrayInputStream(m_configClear);
		ConfigViewFilterOutputStream cvfos = new ConfigViewFilterOutputStream(fos);						
		CryptoUtil.streamToStream(isClear,cvfos);
						
		// The file is replaced only when the temp file has content. If delete or rename fails, the
		// .tmp file remains and the change stops with an exception.
		if (fileConfigFileTemp.exists() && (fileConfigFileTemp.length() > 0))
        {
			if (fileConfigFile.delete())
            {
				if (fileConfigFileTemp.renameTo(fileConfigFile))
                {
					return;
				}
				
			}
		}
		throw new Exception("Unable to replace " + m_filePath);
	}
	
	/**
	 * used to get a byte array version of the file content after successfully decrypting
	 *  and stripping off the ZZZ.
	 * @param fileConfigFile the file to decrypt
	 * @return byte array
	 * @throws Exception
	 */
	private byte[] decryptIntoByteArray(File fileConfigFile) throws Exception
	{
		byte[] configClear = null;
		
		InputStream is = new FileInputStream(fileConfigFile);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Skips the four bytes of "ZZZ." without checking them. Decryption always uses
		// m_oldPassword.
		is.read(new byte[CheckConfigSecure.ENCRYPTED_CONFIG_PREFIX.length()]);
		CryptoUtil.streamToStream(is,baos);
		byte[] baConfigEncrypted = baos.toByteArray();				
		configClear = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted,m_oldPassword,Cipher.DECRYPT_MODE);
				
		return configClear;
	} // end decryptIntoByteArray()
	
	private void doEncrypt() throws Exception
    {
		File fileConfigFile = new File(m_filePath);

		//append data before ZZZ-encrypting
		FileOutputStream fosConfig = new FileOutputStream(fileConfigFile,true);
		String expirationDate = PasswordUtil.generateExpirationDateString();
		fosConfig.write(PasswordUtil.CRLF.getBytes());
		fosConfig.write(("expirationDate4Password=" + expirationDate).getBytes());
		fosConfig.write(PasswordUtil.CRLF.getBytes());
		fosConfig.flush();
		fosConfig.close();
		fosConfig = null;
		m_configClear = Files.readAllBytes(fileConfigFile.toPath());
						
		//re-encrypt the file

		//take a unique hash of the master unencrypted config file
		String strMD5 = CryptoUtil.calcMD5(m_configClear);

		//encrypt the clear bytes with the new password
		byte[] baConfigEncrypted = CryptoUtil.doSymmetricAlgorithm(m_configClear,m_newPassword,Cipher.ENCRYPT_MODE);	

		//make sure decrypted bytes match before laying down changes.
		m_configClear = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted,m_newPassword,Cipher.DECRYPT_MODE);
		String strMD5_Again = CryptoUtil.calcMD5(m_configClear);
				
		//ensure the MD5 hashes match
		if (strMD5.equals(strMD5_Again))
        {
			//write out tmp file
			File fileConfigFileTemp = new File(m_filePath + ".tmp");
			FileOutputStream fos = new FileOutputStream(fileConfigFileTemp);
			//write encrypted header
			fos.write(CheckConfigSecure.ENCRYPTED_CONFIG_PREFIX.getBytes());
			InputStream isEnc = new ByteArrayInputStream(baConfigEncrypted);
			CryptoUtil.streamToStream(isEnc,fos);			
						
			if (fileConfigFileTemp.exists() && (fileConfigFileTemp.length() > 0))
            {
				if (fileConfigFile.delete())
                {
					if (fileConfigFileTemp.renameTo(fileConfigFile))
                    {
						System.out.println("Password successfully changed!");
						return;
					}
					
				}
			}
		}
		throw new Exception("Unable to replace " + m_filePath);
	}

}

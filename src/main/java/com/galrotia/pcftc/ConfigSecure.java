/*
 * Encrypts a plain configuration file with a password given on the command line, either in place
 * or into a separate target file. It first checks that the file exists, is not already encrypted
 * and holds client_login and client_password. It then checks the password with PasswordUtil
 * against those two values and appends an expirationDate4Password line to the file's bytes. The
 * result is encrypted and then decrypted again, and the output is written only when the round
 * trip's MD5 matches the clear text. The written file is the prefix followed by the ciphertext,
 * which is the layout ConfigView reads back.
 */
package com.galrotia.pcftc;

import com.galrotia.common.crypto.PKCS7.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;

public class ConfigSecure extends PCFTC
{

/**
 * Written ahead of the ciphertext; ConfigView skips exactly this many bytes, so both constants
 * must stay the same length.
 */
protected static final String ENCRYPTED_CONFIG_PREFIX = "ZZZ.";



  public static void main(String[] args)
  {
    ConfigSecure app = new ConfigSecure();
    app.doConfigSecure(args);
  }

  public ConfigSecure()
  {
    // Loggers must exist before doConfigureSecure, because the inherited logger is passed to
    // PasswordUtil.validatePassword.
    initRootLoggers();
  }


  protected void doConfigSecure(String[] args)
  {

    // Expected order is password, config file, then an optional target file; with a target the
    // original file is left untouched.
    if (args.length < 2)
    {
      // Must have at least a config file name and password to do anything.
      System.out.println("Required command line arguments not provided");
      System.exit(-1);
    }


    try
    {

      String strPassword = args[0];
      String strConfigFileName = args[1];
      String strTargetFile = null;
      if (args.length > 2)
      {
        strTargetFile = args[2];
      }

      File configFile = new File(strConfigFileName);
      if (!configFile.exists())
      {
        // Config File does not exist
        System.out.println("Error: Config file [" + strConfigFileName + "] does not exist.");
        System.exit(-1);
      }

      // Runs after the existence check, so this check only sees files that are present on disk.
      if (CheckConfigSecure.isConfigFileEncrypted(strConfigFileName))
      {
        // no need to encrypt if it's already encrypted!
        System.out.println("Error: Config file already encrypted.");
        System.exit(-1);
      }

      Properties properties = new Properties();
      properties.load(new java.io.FileInputStream(strConfigFileName));
      String ftaLogin = properties.getProperty("client_login");
      String ftaPassword = properties.getProperty("client_password");
      // Both values must be present; they are trimmed because they take part in the password check
      // below.
      if ((ftaLogin != null) && (ftaPassword != null))
      {
        ftaLogin = ftaLogin.trim();
        ftaPassword = ftaPassword.trim();
      }
      else
      {
        // required properties not found in file unexpectedly
        System.out.println(
            "Error: Unable to extract required data from Config file [client_login] and [client_password].");
        System.exit(-1);
      }



      // A null result means the password is acceptable; otherwise the message lists the broken
      // rules separated by "; ".
      String message = PasswordUtil.validatePassword(logger, strPassword, ftaLogin, ftaPassword);

      if (message != null)
      {
        // Password Invalid:

        System.out.println();
        System.out.println("Password invalid:");
        // For example "too short; needs a digit" prints as " - too short" and " - needs a digit"
        // on two lines.
        System.out.println(" - " + reformatPasswordMessage(message));
        System.out.println();
        System.out.println("See documentation for a complete list of password rules.");
        System.exit(-1);
      }

      String expirationDate = PasswordUtil.generateExpirationDateString();

      // Becomes a property of the encrypted content; ConfigView filters this line back out when it
      // writes the clear text.
      String expirationDateSetting = "expirationDate4Password=" + expirationDate;

      // Now read the file:

      File fileConfigFile = new File(strConfigFileName);
      InputStream is = new FileInputStream(fileConfigFile);

      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

      // Read file:

      CryptoUtil.streamToStream(is, baos);

      // Add CR, LF + expiration date to content

      baos.write(PasswordUtil.CRLF.getBytes());
      // The CRLF before the setting puts it on its own line even when the file has no trailing
      // newline.
      baos.write(expirationDateSetting.getBytes());
      baos.write(PasswordUtil.CRLF.getBytes());

      byte[] baConfigClear = baos.toByteArray();

      // MD5 hash used to validate the encryption below

      String strMD5 = CryptoUtil.calcMD5(baConfigClear);


      // The cipher key is derived from the same password that was just validated, so that password
      // is needed to decrypt the file.
      byte[] baConfigEncrypted = CryptoUtil.doSymmetricAlgorithm(baConfigClear, strPassword, Cipher.ENCRYPT_MODE);

      // One more time through...

      baConfigClear = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted, strPassword, Cipher.DECRYPT_MODE);

      // Confirm that the encryption can be decrypted

      if (strMD5.equals(CryptoUtil.calcMD5(baConfigClear)))
      {
        // Now save the encrypted content to the file:

        File fileConfigFileTemp = new File(strConfigFileName + ".tmp");
        // Output goes to a .tmp file first, so the original file is touched only after non-empty
        // output exists; if the MD5 check failed above, nothing is written and no message is
        // printed.
        java.io.FileOutputStream fos = new java.io.FileOutputStream(fileConfigFileTemp);
        fos.write(ENCRYPTED_CONFIG_PREFIX.getBytes());

        InputStream isEnc = new java.io.ByteArrayInputStream(baConfigEncrypted);

        CryptoUtil.streamToStream(isEnc, fos);
        if (fileConfigFileTemp.exists() && (fileConfigFileTemp.length() > 0))
        {
          if (strTargetFile != null)
          {
            File fileTargetFile = new File(strTargetFile);
            if (fileConfigFileTemp.renameTo(fileTargetFile))
            {
              System.out.println("Success securing setup file!");
            }

          }
          else
          {   // Rename temp file and overwrite old file:
            // The original is deleted first; if that fails, the rename is skipped and the .tmp
            // file stays beside it.
            if (fileConfigFile.delete() && fileConfigFileTemp.renameTo(fileConfigFile))
            {
              System.out.println("Success securing setup file!");
            }
          }
        }
      }

    }
    catch (Exception e)
    {
      // Failures are only printed; unlike the argument checks, this path does not call
      // System.exit.
      e.printStackTrace();
    }

  }

  /**
   * Builds {"-config", args[1]}; needs at least two elements.
   */
  protected String[] reformatArgs(String[] args)
  {

    String[] newArgs = null;

    newArgs = new String[2];

    newArgs[0] = "-config";
    newArgs[1] = args[1];

    return newArgs;
  }

  protected String reformatPasswordMessage(String message)
  {

    // The "; " pattern has no regex metacharacters, so each separator becomes a newline plus a " -
    // " bullet.
    return message.replaceAll("; ", "\n - ");
  }

  protected static void Usage()
  {
    System.out.println("Usage: [PASSWORD] [CONFIG_FILE]");
  }

  protected static void PasswordRuleDisplay()
  {
    System.out.println("Passwords must conform to the following rules:");
    System.out.println(PasswordUtil.getPasswordRules());
  }

}

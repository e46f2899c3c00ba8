/*
 * Reverses ConfigSecure: it skips the prefix, decrypts the rest with the given password and writes
 * the clear text through ConfigViewFilterOutputStream, so the expirationDate4Password line is
 * dropped. The result goes to a .tmp file, which then replaces the original or is renamed to the
 * optional target.
 */
package com.galrotia.pcftc;

import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.common.crypto.PKCS7.SymmetricAlgorithmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;

public class ConfigView
{

/**
 * Must have the same length as the prefix ConfigSecure writes, because only that many bytes are
 * skipped.
 */
protected static final String ENCRYPTED_CONFIG_PREFIX = "ZZZ.";


  public static void main(String[] args)
  {


    if (args.length < 2)
    {
      // Must have at least a config file name and password to do anything.
      System.out.println("uired command line arguments not provided");
      System.exit(1);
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

      File fileConfigFile = new File(strConfigFileName);
      InputStream is = new FileInputStream(fileConfigFile);

      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

      // Skip the encrypted file prefix
      byte[] baHeader = new byte[ENCRYPTED_CONFIG_PREFIX.length()];
      // The prefix bytes are read and discarded without checking what they contain.
      is.read(baHeader);

      CryptoUtil.streamToStream(is, baos);
      byte[] baConfigEncrypted = baos.toByteArray();

      byte[] baConfigClear = null;

      try
      {
        // A wrong password surfaces as SymmetricAlgorithmException, which ends the run with exit
        // code 1 before any file is written.
        baConfigClear = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted, strPassword, Cipher.DECRYPT_MODE);

      }
      catch(SymmetricAlgorithmException e)
      {
        System.out.println("Unable to decrypt the Configuration File, probably due to a bad encryption password.");
        System.exit(1);
      }


      // Now save the decrypted content to the file:


      File fileConfigFileTemp = new File(strConfigFileName + ".tmp");
      java.io.FileOutputStream fos = new java.io.FileOutputStream(fileConfigFileTemp);
      // The filter passes complete lines through and drops each expirationDate4Password line.
      ConfigViewFilterOutputStream cvfos = new ConfigViewFilterOutputStream(fos);

      InputStream isClear = new java.io.ByteArrayInputStream(baConfigClear);

      CryptoUtil.streamToStream(isClear, cvfos);

      if (fileConfigFileTemp.exists() && (fileConfigFileTemp.length() > 0))
      {
        if (strTargetFile != null)
        {
          File fileTargetFile = new File(strTargetFile);
          if (fileConfigFileTemp.renameTo(fileTargetFile))
          {
            System.out.println("Success viewing previously secured setup file!");
          }

        }
        else
        {   // Rename temp file and overwrite old file:
          // Without a target, the encrypted original is deleted before the rename; a failed delete
          // leaves both files in place.
          if (fileConfigFile.delete() && fileConfigFileTemp.renameTo(fileConfigFile))
          {
            System.out.println("Success viewing previously secured setup file!");
          }

        }
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }


}

package com.galrotia.common.crypto.PKCS7;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.naming.ConfigurationException;

/**
 * This class provides PKCS7 file encryption and decryption with X.509
 * certificates and keystores, as well as password hiding and work file
 * path helpers.
 *
 */
public class CryptoService 
{
   /** keystore format type constants */
   public static final String KEYSTORE_FORMAT_JKS    = "JKS";
   public static final String KEYSTORE_FORMAT_PKCS12 = "PKCS12";
   public static final String KEYSTORE_FORMAT_PFX    = "PFX";
   
   /** supported encryption algorithms */
   public static final String CRYPTO_ALGORITHM_3DES = "3DES";
   public static final String CRYPTO_ALGORITHM_RC2  = "RC2";
   
    /** PKCS7 bulk encryption default algorithm to use */ 
   public static final String DEFAULT_CRYPTO_ALGORITHM = CRYPTO_ALGORITHM_3DES;
   
    /** minimum key size in bits */ 
   public static final int MINIMUM_KEY_SIZE = 2048;   
    
    
    /** 
     * Constructor.
     */
    public CryptoService()
    {
    }
    
    
    /**
     * PKCS7 encrypts the InputStream file to the OutputStream file using the 
     * corresponding "pem" formatted X.509 certificates and algorithm specified.
     *
     * @param fileIn The file to encrypt
     * @param fileOut The encryption output file destination
     * @param fileCerts File[] - The "pem" formatted certificate files used for
     *                           encryption purposes.
     * @param  strAlg - The encryption algorithm
     * @throws PKCS7EncryptionException If a PKCS7 security error occurs.
     * @throws IOException If an I/O error occurs encrypting the file.
     */ 
    public void pkcs7EncryptFile(File fileIn, File fileOut, File[] fileCerts, String strAlg) 
        throws PKCS7EncryptionException, IOException
    {
        try
        {
            ArrayList<X509Certificate> alCerts = new ArrayList<X509Certificate>();

            /* create the certificates from the "pem" formatted files */        
            for (int i = 0; i < fileCerts.length; i++)
            {
                X509Certificate cert = CryptoUtil.getX509CertFromPEMFile(fileCerts[i]);
                alCerts.add(cert);
            }
        
            /* pass the certificates off to encrypt the file */ 
            pkcs7EncryptFile(fileIn, fileOut, alCerts.toArray(new X509Certificate[0]), strAlg);
        }
        catch (CertificateException certe)
        {
            /* wrap this up in the determined format and throw it */
            PKCS7EncryptionException pkcsee = new PKCS7EncryptionException(certe.getMessage());
            pkcsee.initCause(certe);
            
            throw(pkcsee);
        }
    }    
    
    
    /**
     * PKCS7 encrypts the InputStream file to the OutputStream file using the 
     * X509Certificates specified and algorithm specified.
     *
     * @param  fileIn The file to encrypt
     * @param  fileOut The encryption output file destination
     * @param  certs X509Certificate[] - The certificates used for encryption purposes.
     * @param  strAlg - The encryption algorithm
     * @throws PKCS7EncryptionException If a PKCS7 security error occurs.
     * @throws IOException If an I/O error occurs encrypting the file.
     */ 
    public void pkcs7EncryptFile(File fileIn, File fileOut, X509Certificate[] certs, String strAlg) 
        throws PKCS7EncryptionException, IOException
    {
       InputStream  is   = null;
       OutputStream os   = null;
       
        try
        {
            /* validate the certificates */
            for (int i = 0; i < certs.length; i++)
            {
                X509Certificate cert = certs[i];
                CryptoUtil.validateCert(cert);
            }
        
            /* set the algorithm OID from the type passed in */ 
            strAlg = CryptoUtil.getOID(strAlg);
            
            is = new BufferedInputStream(new FileInputStream(fileIn));
            os = new BufferedOutputStream(new FileOutputStream(fileOut));
            
            /* pass the certificates off to encrypt the file */ 
            CryptoUtil.streamToStreamPKCS7Encrypt(is, os, certs, strAlg);
            
            /* null out the references to not close inside finally block */
            is = null;
            os = null;
        }
        catch (CertificateException certe)
        {
            /* wrap this up in the determined format and throw it */
            PKCS7EncryptionException pkcsee = new PKCS7EncryptionException(certe.getMessage());
            pkcsee.initCause(certe);
            
            throw pkcsee;
        }
        catch (ConfigurationException cone)
        {
            /* wrap this up in the determined format and throw it */
            PKCS7EncryptionException pkcsee = new PKCS7EncryptionException(cone.getMessage());
            pkcsee.initCause(cone);
            
            throw pkcsee;
        }
        finally
        {
           if (is != null)
           {
              try
              {
                 is.close();
              }
              catch (IOException ioe)
              {
                 /* ignore if close fails */
              }
           }
           
           if (os != null)
           {
              try
              {
                 os.close();
              }
              catch (IOException ioe)
              {
                 /* ignore if close fails */
              }
           }
        }
    }
    
    
    /**
     * PKCS7 decrypts encrypted data in the <code>fileIn</code> File using the specified 
     * <code>fileKeyStore</code>, the key at the <code>strKeyAlias</code> alias with
     * the <code>caPassword</code>, placing the decrypted data in the <code>fileOut</code> File.
     * The keystore format is determined from the <code>fileKeyStore</code> file extension.
     *
     * @param fileIn - File refering to the encrypted data to decrypt
     * @param fileOut - File into which to place the decrypted data
     * @param fileKeyStore - File refering to a keystore containing the key used for decryption purposes
     * @param strKeyAlias - the alias in the keystore for the key used to decrypt the <code>fileIn</code>
     * @param caPassword - the password that allows access to the <code>fileKeyStore</code> contents
     * @throws PKCS7DecryptionException - If a PKCS7 security, certificate, keystore or algorithm error occurs.
     * @throws IOException - If an I/O error occurs accessing the KeyStore.
     */
    public void pkcs7DecryptFile(File fileIn, File fileOut, File fileKeyStore, String strKeyAlias, char[] caPassword) 
        throws PKCS7DecryptionException, IOException
    {
        try
        {
            String strKSFileName = fileKeyStore.getName();

            /* get the file extension from the key store to determine its type */
            String strKSFormat = CryptoUtil.getKSFormatFromExt(strKSFileName);

            /* load the key store routine using the file extension key store format */ 
            KeyStore ks = CryptoUtil.loadKeyStore(fileKeyStore, caPassword, strKSFormat);
         
            /* call our routine that supports KeyStore as input */ 
            pkcs7DecryptFile(fileIn, fileOut, ks, strKeyAlias, caPassword);
         }
         catch (CertificateException certe)
         {
            /* wrap this up in the determined format and throw it */
            PKCS7DecryptionException pkcsee = new PKCS7DecryptionException(certe.getMessage());
            pkcsee.initCause(certe);
            
            throw pkcsee;
         }
         catch (KeyStoreException keye)
         {
            /* wrap this up in the determined format and throw it */
            PKCS7DecryptionException pkcsee = new PKCS7DecryptionException(keye.getMessage());
            pkcsee.initCause(keye);
            
            throw pkcsee;
         }
         catch (NoSuchAlgorithmException nsae)
         {
            /* wrap this up in the determined format and throw it */
            PKCS7DecryptionException pkcsee = new PKCS7DecryptionException(nsae.getMessage());
            pkcsee.initCause(nsae);
            
            throw pkcsee;
         }
    }
    
    
    /**
     * PKCS7 decrypts encrypted data in the <code>fileIn</code> File using the specified 
     * <code>ks</code> and alias <code>strKeyAlias</code> key with the <code>caPassword</code>,
     * placing the decrypted data in the <code>fileOut</code> File.
     * If the key alias is specified as <code>null</code>, the first alias 
     * read from the <code>KeyStore</code> is used.
     *
     * @param  fileIn - File refering to the encrypted data to decrypt
     * @param  fileOut - File into which to place the descrypted data
     * @param  ks - the keystore containing the key at <code>strKeyAlias</code>
     * @param  strKeyAlias - the alias in the keystore for the key used to decrypt the <code>fileIn</code>
     * @param  caPassword - the password that allows access to the key at <code>strKeyAlias</code>
     * @throws PKCS7DecryptionException If a PKCS7 security error occurs.
     * @throws IOException If an I/O error occurs accessing the Stream.
     */
    public void pkcs7DecryptFile(File fileIn, File fileOut, KeyStore ks, String strKeyAlias, char[] caPassword) 
        throws PKCS7DecryptionException, IOException
    {
       InputStream  is   = null;
       OutputStream os   = null;
       
        try
        {
            /* validate the keystore */
            CryptoUtil.validateKeyStore(ks);
            
            /* if the alias has not been specified, just get the first alias in the keystore */
            if (strKeyAlias == null)
            {
                Enumeration e = ks.aliases();
                if (e.hasMoreElements())
                    strKeyAlias = (String)e.nextElement();
            }
            
            /* let the caller know if we encountered an error retrieving a key alias */
            if (strKeyAlias == null)
            {
                throw(new PKCS7DecryptionException("Could not determine required KeyStore alias"));
            }
            
            /* retrieve the private key to decrypt the bulk data encryption key */ 
            Key keyPrivate = ks.getKey(strKeyAlias, caPassword);
            
            is = new BufferedInputStream(new FileInputStream(fileIn));
            os = new BufferedOutputStream(new FileOutputStream(fileOut));
            
           /* pass the private key off to decrypt the file */
           CryptoUtil.streamToStreamPKCS7Decrypt(is, os, keyPrivate);
           
           /* null out the references to not close inside finally block */
           is = null;
           os = null;
        }
        catch (KeyStoreException keye)
        {
            /* wrap this up in the determined format and throw it */
            PKCS7DecryptionException pkcsee = new PKCS7DecryptionException(keye.getMessage());
            pkcsee.initCause(keye);
            
            throw pkcsee;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            /*  wrap this up in the determined format and throw it */
            PKCS7DecryptionException pkcsee = new PKCS7DecryptionException(nsae.getMessage());
            pkcsee.initCause(nsae);
            
            throw pkcsee;
        }
        catch (UnrecoverableKeyException uke)
        {
            /* wrap this up in the determined format and throw it */
            PKCS7DecryptionException pkcsee = new PKCS7DecryptionException(uke.getMessage());
            pkcsee.initCause(uke);
            
            throw pkcsee;
        }
        finally
        {
           if (is != null)
           {
              try
              {
                 is.close();
              }
              catch (IOException ioe)
              {
                 /* ignore if close fails */
              }
           }
           
           if (os != null)
           {
              try
              {
                 os.close();
              }
              catch (IOException ioe)
              {
                 /* ignore if close fails */
              }
           }
        }
    }
    
    
    /**
     * Decode a password that was hidden by using "encPass()".  This lets
     * client software obtain a raw password given a previously encrypted
     * password value.
     *
     * @param  strPass - The hidden string password to use to decrypt.
     * @returns char array containing the password in the clear.
     * @throws SymmetricAlgorithmException If the password cannot be decoded.
     */
    public char[] decPass(String strPass)
        throws SymmetricAlgorithmException
    {
        char[] chaPass = null;
        
        /* is this a hidden password with the "ZZ." header? */
        if (strPass.startsWith("ZZ."))
        {
            /* get the password without the header */
            byte[] baPass = CryptoUtil.decodeBase64(strPass.substring(3, strPass.length()).getBytes());
         
            String strKey = CryptoUtil.d(CryptoConstants.encodedKey);
         
            /* decode it using symmetric encryption */
            baPass = CryptoUtil.doSymmetricAlgorithm(baPass, strKey, Cipher.DECRYPT_MODE);
            
            /* create a char array to hold the password */
            chaPass = new char[baPass.length];
            for (int i = 0; i < baPass.length; i++)
            {
                chaPass[i] = (char)baPass[i];
            }
        }
        else
        {
            throw(new SymmetricAlgorithmException("Password not encoded properly"));
        }
        
        /* return the decrypted password */
        return chaPass;
    } 
    
    
    /**
     * Obfuscate a client password by symmetrically encrypting it.  This lets
     * client software hide a raw password, but still have the password
     * available to the application.
     *
     * @param  strPass - The clear string password to use to encrypt.
     * @return String containing the password in obscured form.
     * @throws SymmetricAlgorithmException If the password cannot be encrypted.
     */
    public String encPass(String strPass)
        throws SymmetricAlgorithmException
    {
      /* a failure causes an exception to be raised */
      String strKey = CryptoUtil.d(CryptoConstants.encodedKey);
      byte[] baPass = CryptoUtil.doSymmetricAlgorithm(strPass.getBytes(), strKey, Cipher.ENCRYPT_MODE);
      baPass = CryptoUtil.encodeBase64(baPass);
      
      return("ZZ." + new String(baPass));
    }   
    
    
    /**
     * Returns the File handle for the work file with the same name as
     * <code>file</code> inside the work directory next to it.
     *
     * This routine ensures that the work directory exists.
     *
     * @param file The original file.
     * @param strWorkDir - The work directory where the encryption work can 
     *                     be performed
     * @returns File of the work file where work can be done.
     * @throws IOException on general I/O failure to create the encryption 
     *                     work folder.
     */
    public File calcCryptoWorkFile(File file, String strWorkDir)
        throws IOException
    {
        File fDir;

        String strFilePath = file.getParentFile().getCanonicalPath();

        /* <parent-file-dir>/<work-dir> */
        strFilePath = strFilePath + '/' + strWorkDir;
        fDir = new File(strFilePath);
        
        /* build the work directory to hold the encryption work files */
        if ((fDir.exists() == false) && (fDir.mkdir() == false))
        {
            throw(new IOException("Could not create encryption work folder: " + fDir.getCanonicalPath()));
        }

        return(new File(fDir.getCanonicalPath() + '/' + file.getName()));
    }
    
    
    /**
     * Converts a work file into its equivalent location one directory
     * above its work directory.
     *
     * @param file The work file to adjust to its original file equivalent.
     * @returns the File handle to the original file equivalent.
     * @throws IOException on general I/O failure resolving the canonical path.
     */
    public File calcOrigFile(File file)
        throws IOException
    {
        String strOrigPath = file.getParentFile().getParentFile().getCanonicalPath();

        /* <grandparent-dir>/<file-name> */
        String strOrigFile = strOrigPath + '/' + file.getName();

        return(new File(strOrigFile));
    }
}

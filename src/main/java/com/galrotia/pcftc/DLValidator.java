/*
 * Validates named DL directories for sending under a data directory taken from the config. The
 * constructor resolves the dltohub, dltohubarchive and dlmanifests subdirectories. validateDLDirs
 * requires each name to have a folder in the first two, plus a .mfs manifest listing at least one
 * known trader. It then passes the manifest's receivers to validDLEncryptOptions, which checks
 * that their encryption settings can serve one shared broadcast. With a logger, failures are
 * logged and the failing name is removed from the caller's list. Without one, the first failure
 * appends a localized message to the caller's buffer and returns false.
 */
package com.galrotia.pcftc;

import com.galrotia.pcftc.cryptoptions.EncryptOptions;
import com.galrotia.pcftc.cryptoptions.Options;
import com.galrotia.pcftc.gui.config.ConfigEntry;
import com.galrotia.pcftc.gui.util.MessageLocalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;

public class DLValidator
  {
    protected final String PKCS7 = "pkcs7";
    protected final String PGP = "pgp";
    /**
     * Prefix for keys into hmCrypto: a receiver "TraderA" is looked up as "send_encrypt_tradera",
     * since the whole key is lowercased before the lookup.
     */
    protected final String ENCRYPT_INIT_KEY = "send_encrypt_";
    /**
     * Put between messages in the caller's buffer only when the buffer already holds text, so that
     * no message starts with a separator.
     */
    protected final String strLineSeparator = System.getProperty("line.separator");
    /**
     * Choosing the reporting mode: non-null means log each problem and prune the list; null means
     * report through the caller's StringBuffer and stop at the first problem.
     */
    public L7dLogger m_logger = null;
    /**
     * Data and the three subdirectories below stay null when data_directory is blank or is not a
     * directory.
     */
    protected File Data = null;
    protected File dlToHub = null;
    protected File dlArchive = null;
    protected File dlManifests = null;
    /**
     * Receiver options keyed by the lowercase prefixed name; values looked up here are cast to
     * EncryptOptions, so any other type under such a key throws ClassCastException.
     */
    protected HashMap<String,Options> hmCrypto = null;
    protected Map<String, ConfigEntry> m_config = null;
    protected MessageLocalizer m_localizer = new MessageLocalizer();

    public DLValidator(L7dLogger logger, HashMap<String,Options> otherHmCrypto, Map<String, ConfigEntry> config)
      {
        m_logger = logger;
        hmCrypto = otherHmCrypto;
        m_config = config;
        // The config must contain a data_directory entry; its value is used only when it is
        // non-null and not blank after trimming.
        String strDataDir = m_config.get("data_directory").getValue();
        if (strDataDir != null && !strDataDir.trim().equalsIgnoreCase(""))
          Data = new File(strDataDir);
        // On a missing data directory the subdirectory fields remain null; validateDLDirs checks
        // Data first and fails before it would use them.
        if ((Data == null) || !Data.isDirectory())
          { }
        else
          {
            dlToHub = new File(Data,"dltohub");
            dlArchive = new File(Data,"dltohubarchive");
            dlManifests = new File(Data,"dlmanifests");
          }
      }

    /**
     * Checks each name in dlDirs in order. In logger mode every failing name is logged and
     * removed, and the method still returns true, so the caller learns the outcome from what is
     * left in dlDirs. In buffer mode it returns false at the first failure, with a message in
     * sbCallerReturnMsg. hubTraders must hold lowercase trader names, because each manifest line
     * is lowercased before the lookup. A missing data directory returns false in both modes.
     */
    public boolean validateDLDirs(List<String> dlDirs, HashSet<String> hubTraders, StringBuffer sbCallerReturnMsg)
      {
        boolean toReturn = false;
        File dir = null, manifestFile = null;
        String manifestFileName, dirName, msg, line;
        List<String> manifestLines = null;
        // Iterator is kept so that iter.remove() can drop failing names from dlDirs in place; the
        // list passed in must support removal.
        Iterator iter = dlDirs.iterator();
        int validCount;
        if ((Data == null) || !Data.isDirectory())
          {
            if (m_logger != null)
              {
                // In logger mode the problem is only logged, and nothing is written to the
                // caller's buffer.
                m_logger.l7dlog(Level.ERROR,"config_not_directory",new Object[] { "\"data\"", "null"},null);
              }
            else
              {
                msg = m_localizer.getLocalizedMsg("config_not_directory",new Object []{"\"data\"","null"});
                sbCallerReturnMsg.append(msg);
              }
            return(false);
          }
        while (iter.hasNext())
          {
            dirName = (String)iter.next();            
            // The name is resolved under dltohub first and then under dltohubarchive; both must be
            // existing directories.
            dir = new File(dlToHub,dirName);
            if (!dir.isDirectory())
              {
                if (m_logger != null)
                  {
                    m_logger.l7dlog(Level.ERROR,"bad_dltohub_directory",new Object[] { dirName, dir},null);
                    // Removing and continuing leaves the rest of the names still checked in logger
                    // mode.
                    iter.remove();
                    continue;
                  }
                else
                  {
                    msg = m_localizer.getLocalizedMsg("bad_dltohub_directory",new Object []{dirName,dir});
                    sbCallerReturnMsg.append(msg);
                    return(false);
                  }
              }
            dir = new File(dlArchive,dirName);
            if (!dir.isDirectory())
              {
                if (m_logger != null)
                  {
                    m_logger.l7dlog(Level.ERROR,"bad_dlarchive_directory",new Object[] { dirName, dir},null);
                    iter.remove();
                    continue;
                  }
                else
                  {
                    msg = m_localizer.getLocalizedMsg("bad_dlarchive_directory",new Object []{dirName,dir});
                    sbCallerReturnMsg.append(msg);
                    return(false);
                  }
              }
            // A name "north" requires the regular file dlmanifests/north.mfs.
            manifestFileName = dirName + ".mfs";
            manifestFile = new File(dlManifests,manifestFileName);
            if (!manifestFile.isFile())
              {
                if (m_logger != null)
                  {
                    m_logger.l7dlog(Level.ERROR,"bad_manifest_file",new Object[] { dlManifests, manifestFileName},null);
                    iter.remove();
                    continue;
                  }
                else
                  {
                    msg = m_localizer.getLocalizedMsg("bad_manifest_file",new Object []{dlManifests, manifestFileName});
                    sbCallerReturnMsg.append(msg);
                    return(false);
                  }
              }
            FileReader FR = null;
            BufferedReader BR = null;
            try
              {
                  FR = new FileReader(manifestFile);
                  BR = new BufferedReader(FR);
                  // A fresh list for each name, so lines from an earlier manifest never carry
                  // over.
                  manifestLines = new ArrayList<String>();
                  while ((line = BR.readLine()) != null)
                    {
                      // Lines are trimmed and blank ones skipped; the kept lines keep their
                      // original case for the encryption lookup below.
                      line = line.trim();
                      if (line.length() > 0)
                        {
                          manifestLines.add(line);
                        }
                    }
                  // A manifest with only blank lines counts as having no traders.
                  if (manifestLines.size() == 0)
                    {
                      if (m_logger != null)
                        {
                          m_logger.l7dlog(Level.ERROR,"manifest_file_no_traders",new Object[] {dirName},null);
                          iter.remove();
                          continue;
                        }
                      else
                        {
                          msg = m_localizer.getLocalizedMsg("manifest_file_no_traders",new Object []{dirName});
                          sbCallerReturnMsg.append(msg);
                          return(false);
                        }
                    }
                  validCount = 0;
                  for(int i = 0; i < manifestLines.size(); i++)
                    {
                      // Matching ignores case and surrounding spaces: the line " TraderA " is
                      // looked up as "tradera".
                      line = manifestLines.get(i).trim().toLowerCase();
                      if (!hubTraders.contains(line))
                        {
                          // In buffer mode the first unknown trader aborts the whole check; in
                          // logger mode each unknown trader is logged and the loop goes on
                          // counting known ones.
                          if (m_logger == null)
                            {
                              msg = m_localizer.getLocalizedMsg("manifest_file_repudiated_trader",new Object []{line,manifestFileName});
                              sbCallerReturnMsg.append(msg);
                              return(false);
                            }
                          m_logger.l7dlog(Level.ERROR,"manifest_file_repudiated_trader",new Object[] {line,manifestFileName},null);
                        }
                      else
                        {
                          validCount++;
                        }
                    }
                  // With three lines of which none is in hubTraders, validCount stays 0 and the
                  // name is rejected; a single known trader is enough to pass.
                  if (validCount < 1)
                    {
                      if (m_logger != null)
                        {
                          iter.remove();
                          m_logger.l7dlog(Level.ERROR,"manifest_file_no_valid_traders",new Object[] {manifestFileName,dirName},null);
                          continue;
                        }
                      else
                        {
                          msg = m_localizer.getLocalizedMsg("manifest_file_no_valid_traders",new Object []{manifestFileName,dirName});
                          sbCallerReturnMsg.append(msg);
                          return(false);
                        }
                    }
                  // At least one valid trader; now check the encryption options of the receivers
                  toReturn = validDLEncryptOptions(manifestLines, manifestFileName,sbCallerReturnMsg);
                  // The receiver list handed on is every non-blank line, including traders that
                  // were just logged as unknown.
                  if (toReturn)
                    continue;
                  // The encryption check has already logged or written its own message, so this
                  // branch only removes the name or returns false.
                  if (m_logger != null)
                    {
                      iter.remove();
                      continue;
                    }
                  else
                    {
                      return(false);
                    }
              }
            catch(Exception e)
              {
                // Any exception thrown in the try block, including one from validDLEncryptOptions,
                // is reported as a manifest read failure for this name.
                if (m_logger != null)
                  {
                    m_logger.l7dlog(Level.ERROR,"manifest_file_read_failure",new Object[] {manifestFileName},null);
                    iter.remove();
                    continue;
                  }
                else
                  {
                    msg = m_localizer.getLocalizedMsg("manifest_file_read_failure",new Object []{manifestFileName});
                    sbCallerReturnMsg.append(msg);
                    return(false);
                  }
              }
            finally
              {
                // Runs on every exit from the try block, including the continue and return
                // statements, so the manifest file is closed for each name.
                if (BR != null)
                  {
                    try
                      {
                        BR.close();
                      }
                    catch(Exception ignore)
                      {
                      }
                  }
                if (FR != null)
                  {
                    try
                      {
                        FR.close();
                      }
                    catch(Exception ignore)
                      {
                      }
                  }
              }
          }
        return(true);
      }
    /**
     * Reads a DL's manifest into a FileInfo that has no file, MD5 or guid, is flagged as a
     * broadcast, and holds the trimmed non-blank lines as receivers. Unlike validateDLDirs it does
     * not check traders or encryption. It returns null when the manifest folder or file is missing
     * or reading fails. It needs the constructor to have found a data directory, since dlManifests
     * is used straight away.
     */
    protected FileInfo getManifestData(String dlName)
      {
      	List<String> receiverList = new ArrayList<String>();
      	
      	if(!this.dlManifests.isDirectory())
      		return(null);
      	
      	String manifestFileName = dlName + ".mfs";
      	File manifestFile = new File(dlManifests,manifestFileName);
      	if(!manifestFile.isFile())
      		return(null);
      	
      	FileReader FR = null;
      	BufferedReader BR = null;
      	String line;
      	
      	try
      	  {
      	  	FR = new FileReader(manifestFile);
      	  	BR = new BufferedReader(FR);
      	  	while((line = BR.readLine()) != null)
      	  	  {
      	  	  	line = line.trim();
      	  	  	if(line.length() > 0)
      	  	  	  {
      	  	  	  	receiverList.add(line);
      	  	    }
      	      }
      	  }
      	catch(Exception e)
      	  {
      	  	// A null list marks the read as failed, so the method returns null rather than a
      	  	// partial receiver list.
      	  	receiverList = null;
      	  }
      	finally
      	  {
      	  	if (BR != null)
      	  	  {
      	  	  	try { BR.close(); }
      	  	  	catch (Exception ignore) { }
      	      }
      	  	if (FR != null)
              {
              	try { FR.close(); }
              	catch (Exception ignore) { }
              }
      	  }
      	if(receiverList != null)
      		return(new FileInfo(null,null,null,true,receiverList));
      	else
      		return(null);
      }
    /**
     * Decides whether all receivers of one manifest can share a single encryption setup, either
     * writing to the log or appending to sbCallerReturnMsg. It returns true when no receiver has
     * encryption options. When only some do, it fails and names each receiver without options.
     * Otherwise every encrypted receiver must have the same crypto type (ignoring case) and the
     * same algorithm. Each receiver's options must also pass their own PKCS7 or PGP check.
     */
    public boolean validDLEncryptOptions(List<String> receiverList, String manifestFileName,StringBuffer sbCallerReturnMsg)
      {
        List<EncryptOptions> encOptionsList = new ArrayList<EncryptOptions>();
        List<String> receiversWithNoOptionsList = new ArrayList<String>();
        String strReceiver = null;
        String strKey = null;
        String strAlgorithm, strCryptoType,strNextAlgorithm,strNextCryptoType, msg;
        EncryptOptions encOpt = null;
        
        for(int i = 0;i < receiverList.size(); i++)
          {
            strReceiver = receiverList.get(i);
            // The receiver is used as written in the manifest; only the combined key is
            // lowercased.
            strKey = this.ENCRYPT_INIT_KEY + strReceiver;
            encOpt = (EncryptOptions)this.hmCrypto.get(strKey.toLowerCase());
            if(encOpt != null)
              {
                strCryptoType = encOpt.getCryptoType();
                if(strCryptoType != null)
                  strCryptoType = strCryptoType.trim();
                // Options whose crypto type is null or blank after trimming are treated as if the
                // receiver had none.
                if((strCryptoType == null) || strCryptoType.equalsIgnoreCase(""))
                  receiversWithNoOptionsList.add(strReceiver);
                else
                  encOptionsList.add(encOpt);
              }
            else
              receiversWithNoOptionsList.add(strReceiver);
          }
        // A manifest where nobody is encrypted is accepted without further checks.
        if(encOptionsList.size() == 0)                                  // Special case.  None of these receivers is encrypted. Return true.
          return(true);
        // With three receivers of which two have options, 2 < 3, so one missing-configuration
        // message is reported for the third receiver and the check fails.
        if(encOptionsList.size() < receiverList.size())
          {
                                                                          // Tell the caller that encryption is not configured for all recipients.
            for(int i = 0; i < receiversWithNoOptionsList.size(); i++)          
              {
                if(m_logger != null)
                  {
                    m_logger.l7dlog(Level.ERROR,"broadcast_encryption_config_missing",new Object [] {receiversWithNoOptionsList.get(i),manifestFileName},null);
                  }
                else
                  {
                    msg = m_localizer.getLocalizedMsg("broadcast_encryption_config_missing",new Object [] {receiversWithNoOptionsList.get(i),manifestFileName});
                    if(sbCallerReturnMsg.length() > 0)
                      sbCallerReturnMsg.append(strLineSeparator);
                    sbCallerReturnMsg.append(msg);
                  }
              }
            return(false);
          }
        for (int i = 0;i < encOptionsList.size(); i++)
          {
            encOpt = encOptionsList.get(i);
            strCryptoType = encOptionsList.get(i).getCryptoType();
            if((strCryptoType == null) || strCryptoType.equalsIgnoreCase(""))
              {
                if(m_logger != null)
                  {
                    m_logger.l7dlog(Level.ERROR,"encryption_config_error_no_encryption_type",new Object [] {receiverList.get(i),manifestFileName},null);
                  }
                else
                  {
                    msg = m_localizer.getLocalizedMsg("encryption_config_error_no_encryption_type",new Object [] {receiverList.get(i),manifestFileName});
                    sbCallerReturnMsg.append(msg);
                  }
                return(false);
              }
          }
        // The first encrypted receiver's type is the reference; "PKCS7" and "pkcs7" match, while
        // "pkcs7" against "pgp" fails.
        strCryptoType = encOptionsList.get(0).getCryptoType();
        for(int i = 1;i < encOptionsList.size(); i++)
          {
            strNextCryptoType = encOptionsList.get(i).getCryptoType();
            if(!strCryptoType.equalsIgnoreCase(strNextCryptoType))
              {
                if(m_logger != null)
                  {
                    m_logger.l7dlog(Level.ERROR,"broadcast_encryption_incompatible_types",new Object [] {manifestFileName,receiverList.get(0),strCryptoType,receiverList.get(i),strNextCryptoType},null);
                  }
                else
                  {
                    msg = m_localizer.getLocalizedMsg("broadcast_encryption_incompatible_types",new Object [] {manifestFileName,receiverList.get(0),strCryptoType,receiverList.get(i),strNextCryptoType});
                    sbCallerReturnMsg.append(msg);
                  }
                return(false);
              }
          }
        // PKCS7 algorithm names compare with null read as empty, after trimming, ignoring case; so
        // null and "  " match each other.
        if(strCryptoType.equalsIgnoreCase(this.PKCS7))                // Verify that all recepients are using the same algorithm list.  Pain in the ass for PKCS7.
          {
            strAlgorithm = encOptionsList.get(0).getPKCS7Algorithm();
            if(strAlgorithm == null)
              strAlgorithm = "";
            strAlgorithm = strAlgorithm.trim();
            for(int i = 1; i < encOptionsList.size(); i++)
              {
                strNextAlgorithm = encOptionsList.get(i).getPKCS7Algorithm();
                if(strNextAlgorithm == null)
                  strNextAlgorithm = "";
                strNextAlgorithm = strNextAlgorithm.trim();
                if(!strNextAlgorithm.equalsIgnoreCase(strAlgorithm))
                  {
                    if(m_logger != null)
                      m_logger.l7dlog(Level.ERROR,"broadcast_encryption_incompatible_algorithms",new Object [] {manifestFileName,receiverList.get(0),strAlgorithm,receiverList.get(i),strNextAlgorithm},null);
                    else
                      {
                        msg = m_localizer.getLocalizedMsg("broadcast_encryption_incompatible_algorithms",new Object [] {manifestFileName,receiverList.get(0),strAlgorithm,receiverList.get(i),strNextAlgorithm});
                        sbCallerReturnMsg.append(msg);
                      }
                    return(false);
                  }
              }                          
          }
        else if(strCryptoType.equalsIgnoreCase(this.PGP))           // All recepients are using the same PGP algorithm
          {
            // PGP algorithms compare by their toString form, ignoring case; getPGPEncAlg must
            // return non-null for every encrypted receiver.
            strAlgorithm = encOptionsList.get(0).getPGPEncAlg().toString();
            for(int i = 1; i < encOptionsList.size(); i++)
              {
                strNextAlgorithm= encOptionsList.get(i).getPGPEncAlg().toString();
                if(!strNextAlgorithm.equalsIgnoreCase(strAlgorithm))
                  {
                    if(m_logger != null)
                      m_logger.l7dlog(Level.ERROR,"broadcast_encryption_incompatible_algorithms",new Object [] {manifestFileName,receiverList.get(0),strAlgorithm,receiverList.get(i),strNextAlgorithm},null);
                    else
                      {
                        msg = m_localizer.getLocalizedMsg("broadcast_encryption_incompatible_algorithms",new Object [] {manifestFileName,receiverList.get(0),strAlgorithm,receiverList.get(i),strNextAlgorithm});
                        sbCallerReturnMsg.append(msg);
                      }
                    return(false);
                  }
              }
          }
        // Last, each receiver's own options are checked, in logger mode with the logger and in
        // buffer mode with the caller's buffer.
        for(int i = 0; i < encOptionsList.size(); i++)
          {
            encOpt = encOptionsList.get(i);
            strCryptoType = encOptionsList.get(i).getCryptoType();
            if(strCryptoType.equalsIgnoreCase(this.PKCS7))
              {
                if(m_logger != null)
                  {
                    if(!encOpt.validPKCS7EncryptOptions(m_logger,null))
                      {
                        m_logger.l7dlog(Level.ERROR,"broadcast_encryption_bad_config",new Object [] {receiverList.get(i),manifestFileName},null);
                        return(false);
                      }
                  }
                else if(!encOpt.validPKCS7EncryptOptions(null,sbCallerReturnMsg))
                  {
                    msg = m_localizer.getLocalizedMsg("broadcast_encryption_bad_config",new Object [] {receiverList.get(i),manifestFileName});
                    if(sbCallerReturnMsg.length() > 0)
                      sbCallerReturnMsg.append(strLineSeparator);
                    sbCallerReturnMsg.append(msg);
                    return(false);
                  }
              }
            else if(strCryptoType.equalsIgnoreCase(this.PGP))
              {
                if(m_logger != null)
                  {
                    if(!encOpt.validPGPEncryptOptions(m_logger,null))
                      {
                        m_logger.l7dlog(Level.ERROR,"broadcast_encryption_bad_config",new Object [] {receiverList.get(i),manifestFileName},null);
                        return(false);
                      }
                  }
                else if(!encOpt.validPGPEncryptOptions(null,sbCallerReturnMsg))
                  {
                    msg = m_localizer.getLocalizedMsg("broadcast_encryption_bad_config",new Object [] {receiverList.get(i),manifestFileName});
                    if(sbCallerReturnMsg.length() > 0)
                      sbCallerReturnMsg.append(strLineSeparator);
                    sbCallerReturnMsg.append(msg);
                    return(false);
                  }
              }
            else
              {
                if(m_logger != null)
                  m_logger.l7dlog(Level.ERROR,"encryption_config_error_unknown_encryption_type",new Object [] {strCryptoType,receiverList.get(i),manifestFileName},null);
                else
                  {
                    msg = m_localizer.getLocalizedMsg("encryption_config_error_unknown_encryption_type",new Object [] {strCryptoType,receiverList.get(i),manifestFileName});
                    sbCallerReturnMsg.append(msg);
                  }
                return(false);
              }
          }
        return(true);
      }
  }

/*
 * Collects outgoing files from per-trader and per-distribution-list outbound directories,
 * optionally encrypts each one with PKCS7 or PGP, uploads it to the hub by HTTP PUT and moves it
 * into an archive directory. doSend drives a run: getReceivers picks and validates receiver
 * directories, getFilesToSend builds the FileInfo list, and each file then goes through a name
 * check, an MD5 calculation, a per-file state properties file, processCrypto, sendFile and
 * archiving. Files that fail with a status other than 2xx or 4xx are retried in later passes. The
 * state file holds status, MD5 and distribution-list GUID, so a later run can reuse an encrypted
 * work file or archive a file already uploaded. initPatternMatcher must run before checkName, and
 * process calls it before any send.
 */
package com.galrotia.pcftc;

import com.galrotia.common.crypto.PGP.COMP_ALG;
import com.galrotia.common.crypto.PGP.ENC_ALG;
import com.galrotia.common.crypto.PGP.HASH_ALG;
import com.galrotia.common.crypto.PGP.HSPGPUtil;
import com.galrotia.common.crypto.PGP.PGPSigningException;
import com.galrotia.common.crypto.PKCS7.CryptoService;
import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.common.crypto.PKCS7.PKCS7EncryptionException;
import com.galrotia.common.saxsoap.SOAPEnvelope;
import com.galrotia.pcftc.cryptoptions.EncryptOptions;
import com.galrotia.pcftc.db.DBInit;
import com.galrotia.pcftc.db.FileHistory;
import com.galrotia.pcftc.gui.send.GUIInputStreamRequestEntity;
import com.galrotia.pcftc.gui.send.SendProgressShellSharedComponents;
import com.galrotia.pcftc.scheduler.SchedulerUtil;
import com.galrotia.pcftc.soap.EntryStatus;
import com.galrotia.pcftc.soap.FileStatus;
import com.galrotia.pcftc.soap.GetOutboxFileStatus;
import com.galrotia.pcftc.soap.ListEntriesStatus;
import com.galrotia.pcftc.soap.RemoteFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.quartz.SchedulerException;

public class Send extends PCFTC
{
    /**
     * Keys written to the per-file state properties file. doSend and the crypto methods use the
     * same literals directly, so a change here must also be made there.
     */
    protected static final String LOCK_FILE_STATUS_KEY = "status";

    protected static final String LOCK_FILE_MD5_KEY = "file.md5";

    protected static final String LOCK_FILE_GUID_KEY = "file.guid";

    /**
     * Status lifecycle in the state file: a new file starts at send.started, processPKCS7 and
     * processPGP move it to encryption.started and then encryption.complete, processPKCS7 also
     * writes encryption.error on failure, and doSend writes send.complete after a 2xx upload.
     */
    protected static final String LOCK_FILE_STATUS_SEND_STARTED = "send.started";

    protected static final String LOCK_FILE_STATUS_SEND_COMPLETE = "send.complete";

    protected static final String LOCK_FILE_STATUS_ENCRYPTION_STARTED = "encryption.started";

    protected static final String LOCK_FILE_STATUS_ENCRYPTION_COMPLETE = "encryption.complete";

    protected static final String LOCK_FILE_STATUS_ENCRYPTION_ERROR = "encryption.error";

    /**
     * Crypto type names, matched case-insensitively against each receiver's configured crypto
     * type.
     */
    protected static final String PKCS7 = "pkcs7";

    protected static final String PGP = "pgp";

    // Windows reserved device names, which may not be used as file names
    protected static String m_strDevicePattern = "/^CON$|^CON\\..*|^AUX$|^AUX\\..*|^NUL$|^NUL\\..*|^PRN$|^PRN\\..*|^LPT[0-9]$|^LPT[0-9]\\..*|^COM[0-9]$|^COM[0-9]\\..*/i";

    /**
     * Null until initPatternMatcher runs; checkName dereferences it for any name of three or more
     * characters.
     */
    protected Perl5Util m_perlUtil = null;

    /**
     * Characters a file name may neither start nor end with: a dot or a space.
     */
    public static final String filenameBadStart = ". ";

    public static final String filenamePunctuation = "-_";

    /**
     * Set in the static initializer; every character of a file name must appear in it for
     * checkName to accept the name.
     */
    public static final String filenameAlphabet;

    /**
     * Null when running without the GUI; when set, sendFile streams the upload through
     * GUIInputStreamRequestEntity with these components instead of a plain
     * InputStreamRequestEntity.
     */
    protected SendProgressShellSharedComponents m_sharedComponents;

    /**
     * Must be called before checkName, which uses m_perlUtil to test names against the device-name
     * pattern.
     */
    protected void initPatternMatcher()
    {
        m_perlUtil = new Perl5Util();
    }

    /**
     * Fills partnerDirs with subdirectory names of toHub and dlDirs with manifest names from
     * dlManifests, then drops entries the hub does not know or whose directories are missing. With
     * a trader name, exactly one match across both lists is required. For example, if "acme"
     * matches both a directory ACME and a manifest acme.mfs, both lists are cleared and nothing is
     * sent. With no match the lists are already empty when the method returns. A null trader name
     * selects every receiver.
     */
    protected void getReceivers(List<String> partnerDirs, List<String> dlDirs, String traderToMatch)
    {
        // Partner names come from toHub entries and distribution-list names from .mfs files, so
        // one name can appear in both lists.
        getSubDirNames(partnerDirs, traderToMatch, toHub);
        getManifestNames(dlDirs, traderToMatch, dlManifests);
        if (traderToMatch != null)
        {
            if (partnerDirs.size() + dlDirs.size() == 0)
            {
                logger.l7dlog(Level.ERROR, "unknown_trader_or_dl", new Object[] { traderToMatch }, null);
                return;
            }
            if (partnerDirs.size() + dlDirs.size() > 1)
            {
                logger.l7dlog(Level.ERROR, "ambiguous_trader_or_dl", new Object[] { traderToMatch }, null);
                partnerDirs.clear();
                dlDirs.clear();
                return;
            }
        }
        // Hub trader names are lowercased here, and both validators lowercase the names they look
        // up, so matching ignores case.
        HashSet<String> hubTraders = new HashSet<String>();
        List traders = getTraders();
        Iterator iter = traders.iterator();
        while (iter.hasNext())
        {
            String trader = (String) iter.next();
            hubTraders.add(trader.toLowerCase());
        }
        // Validation runs on every entry, whether the lists were filled by the single-trader match
        // or by a full listing.
        validatePartnerDirs(partnerDirs, hubTraders);
        validateDLDirs(dlDirs, hubTraders);
    }

    /**
     * Adds entry names of rootDir to returnList and leaves the list unchanged if rootDir is not a
     * directory. With a trader name, only the first entry equal to it ignoring case is added, in
     * its on-disk spelling, so "Acme" on disk is returned for the argument "acme". Without one,
     * every entry is added, plain files included; validatePartnerDirs later drops names that are
     * not directories under toHub.
     */
    protected void getSubDirNames(List<String> returnList, String traderToMatch, File rootDir)
    {
        if (rootDir.isDirectory())
        {
            String rootDirList[] = rootDir.list();
            if (traderToMatch != null)
            {
                // "." and ".." are refused as trader names because File(toHub, name) would then
                // point at the outbound root or its parent.
                if (traderToMatch.equals(".") || traderToMatch.equals(".."))
                {
                    logger.l7dlog(Level.ERROR, "bad_trader_name", new Object[] { traderToMatch }, null);
                    return;
                }
                for (int j = 0; j < rootDirList.length; j++)
                    if (rootDirList[j].equalsIgnoreCase(traderToMatch))
                    {
                        returnList.add(rootDirList[j]);
                        return;
                    }

                return;
            }
            for (int j = 0; j < rootDirList.length; j++)
            {
                String name = rootDirList[j];
                if (!name.equals(".") && !name.equals(".."))
                    returnList.add(name);
            }
        }
    }

    /**
     * Collects the names of files in rootDir that end in ".mfs", with the suffix removed, and then
     * filters them the same way getSubDirNames does. For example, "east.mfs" yields "east", and a
     * request for "EAST" adds "east". Files without that exact lowercase suffix are ignored.
     */
    protected void getManifestNames(List<String> returnList, String traderToMatch, File rootDir)
    {
        if (rootDir.isDirectory())
        {
            String rootDirList[] = rootDir.list();
            List<String> manifestNameList = new ArrayList<String>();
            for (int i = 0; i < rootDirList.length; i++)
            {
                String name = rootDirList[i];
                if (name.endsWith(".mfs"))
                {
                    // Strips the four characters of ".mfs".
                    name = name.substring(0, name.length() - 4);
                    manifestNameList.add(name);
                }
            }

            if (traderToMatch != null)
            {
                if (traderToMatch.equals(".") || traderToMatch.equals(".."))
                {
                    logger.l7dlog(Level.ERROR, "bad_trader_name", new Object[] { traderToMatch }, null);
                    return;
                }
                for (int j = 0; j < manifestNameList.size(); j++)
                    if (manifestNameList.get(j).equalsIgnoreCase(traderToMatch))
                    {
                        returnList.add(manifestNameList.get(j));
                        return;
                    }

                return;
            }
            for (int j = 0; j < manifestNameList.size(); j++)
            {
                String name = manifestNameList.get(j);
                if (!name.equals(".") && !name.equals(".."))
                    returnList.add(name);
            }

        }
    }

    /**
     * Removes each partner name that is not a hub trader or lacks a directory under toHub or under
     * archive, and logs one reason per removal. Removal goes through the iterator so the list can
     * shrink while it is being walked. The do/break loop runs exactly like while (iter.hasNext()).
     */
    protected void validatePartnerDirs(List<String> partnerDirs, HashSet<String> hubTraders)
    {
        Iterator iter = partnerDirs.iterator();
        do
        {
            if (!iter.hasNext())
                break;
            String dirName = (String) iter.next();
            // The hub check comes first, so a directory for an unknown trader is reported as
            // repudiated and not as a directory problem.
            if (!hubTraders.contains(dirName.toLowerCase()))
            {
                logger.l7dlog(Level.ERROR, "repudiated_trader", new Object[] { dirName }, null);
                iter.remove();
            } else
            {
                File dir = new File(toHub, dirName);
                if (!dir.isDirectory())
                {
                    logger.l7dlog(Level.ERROR, "bad_tohub_directory", new Object[] { dirName, dir }, null);
                    iter.remove();
                } else
                {
                    // The archive directory is required because doSend renames each sent file into
                    // archive/<trader>.
                    dir = new File(archive, dirName);
                    if (!dir.isDirectory())
                    {
                        logger.l7dlog(Level.ERROR, "bad_archive_directory", new Object[] { dirName, dir }, null);
                        iter.remove();
                    }
                }
            }
        } while (true);
    }

    /**
     * Keeps a distribution list only if it has a directory under dlToHub, a directory under
     * dlArchive, and a readable manifest dlManifests/<name>.mfs that names at least one hub
     * trader, and if validDLEncryptOptions accepts its receivers. Any exception while reading or
     * checking the manifest removes the list and logs a read failure.
     */
    protected void validateDLDirs(List<String> dlDirs, HashSet<String> hubTraders)
    {
        Iterator iter = dlDirs.iterator();
        do
        {
            if (!iter.hasNext())
                break;
            String dirName = (String) iter.next();
            File dir = new File(dlToHub, dirName);
            if (!dir.isDirectory())
            {
                logger.l7dlog(Level.ERROR, "bad_dltohub_directory", new Object[] { dirName, dir }, null);
                iter.remove();
            } else
            {
                dir = new File(dlArchive, dirName);
                if (!dir.isDirectory())
                {
                    logger.l7dlog(Level.ERROR, "bad_dlarchive_directory", new Object[] { dirName, dir }, null);
                    iter.remove();
                } else
                {
                    // The manifest name is the list name plus ".mfs", the reverse of the suffix
                    // stripping in getManifestNames.
                    String manifestFileName = dirName + ".mfs";
                    File manifestFile = new File(dlManifests, manifestFileName);
                    if (!manifestFile.isFile())
                    {
                        logger.l7dlog(Level.ERROR, "bad_manifest_file", new Object[] { dlManifests, manifestFileName }, null);
                        iter.remove();
                    } else
                    {
                        FileReader FR = null;
                        BufferedReader BR = null;
                        try
                        {
                            FR = new FileReader(manifestFile);
                            BR = new BufferedReader(FR);
                            List<String> manifestLines = new ArrayList<String>();
                            String line;
                            while ((line = BR.readLine()) != null)
                            {
                                // Each line is trimmed and blank lines are skipped, so a manifest
                                // with only whitespace counts as having no traders.
                                line = line.trim();
                                if (line.length() > 0)
                                    manifestLines.add(line);
                            }
                            if (manifestLines.size() == 0)
                            {
                                logger.l7dlog(Level.ERROR, "manifest_file_no_traders", new Object[] { dirName }, null);
                                iter.remove();
                            } else
                            {
                                // Unknown traders are logged but do not disqualify the list while
                                // at least one entry is valid. For example, a manifest of "north"
                                // and "zz", where only north is a hub trader, gives validCount 1
                                // and the list is kept. Both names are still passed to
                                // validDLEncryptOptions.
                                int validCount = 0;
                                for (int i = 0; i < manifestLines.size(); i++)
                                {
                                    line = manifestLines.get(i).trim().toLowerCase();
                                    if (!hubTraders.contains(line))
                                    {
                                        logger.l7dlog(Level.ERROR, "manifest_file_repudiated_trader", new Object[] { line, manifestFileName }, null);
                                        continue;
                                    }
                                    validCount++;
                                }

                                if (validCount < 1)
                                {
                                    iter.remove();
                                    logger.l7dlog(Level.ERROR, "manifest_file_no_valid_traders", new Object[] { manifestFileName, dirName }, null);
                                } else
                                if (!validDLEncryptOptions(manifestLines, manifestFileName))
                                    iter.remove();
                            }
                        }
                        catch (Exception e)
                        {
                            logger.l7dlog(Level.ERROR, "manifest_file_read_failure", new Object[] { manifestFileName }, null);
                            iter.remove();
                        }
                        finally
                        {
                            // Closing BR also closes FR, so the second close and any close error
                            // are ignored.
                            if (BR != null)
                                try
                                {
                                    BR.close();
                                }
                                catch (Exception e)
                                {
                                }
                            if (FR != null)
                                try
                                {
                                    FR.close();
                                }
                                catch (Exception e)
                                {
                                }
                        }
                    }
                }
            }
        } while (true);
    }

    /**
     * Checks that a distribution list can be encrypted as a single file for all of its receivers.
     * It returns true when no receiver has a non-blank crypto type, so the file goes unencrypted.
     * Otherwise every receiver needs options that pass validation, all with the same crypto type
     * and the same algorithm, because processPKCS7 and processPGP produce one output using the
     * first receiver's algorithm. For example, three receivers with two PGP configurations and one
     * missing configuration log the missing one and return false.
     */
    public boolean validDLEncryptOptions(List<String> receiverList, String manifestFileName)
    {
        List<EncryptOptions> encOptionsList = new ArrayList<EncryptOptions>();
        List<String> receiversWithNoOptionsList = new ArrayList<String>();
        String strReceiver = null;
        String strKey = null;
        for (int i = 0; i < receiverList.size(); i++)
        {
            strReceiver = receiverList.get(i);
            // Options are looked up under "send_encrypt_" plus the receiver name, lowercased, so
            // the configuration key ignores the case of the manifest entry.
            strKey = "send_encrypt_" + strReceiver;
            EncryptOptions encOpt = (EncryptOptions) hmCrypto.get(strKey.toLowerCase());
            if (encOpt != null)
            {
                String strCryptoType = encOpt.getCryptoType();
                if (strCryptoType != null)
                    strCryptoType = strCryptoType.trim();
                if (strCryptoType != null && !strCryptoType.equalsIgnoreCase(""))
                    encOptionsList.add(encOpt);
                else
                    receiversWithNoOptionsList.add(strReceiver);
            } else
            {
                receiversWithNoOptionsList.add(strReceiver);
            }
        }
        // No receiver has encryption configured, so the list is accepted for plain sending.
        if (encOptionsList.size() == 0)
            return true;
        // A mix of configured and unconfigured receivers is refused, and each receiver without
        // options is logged.
        if (encOptionsList.size() < receiverList.size())
        {
            for (int i = 0; i < receiversWithNoOptionsList.size(); i++)
                logger.l7dlog(Level.ERROR, "broadcast_encryption_config_missing", new Object[] { receiversWithNoOptionsList.get(i), manifestFileName }, null);

            return false;
        }
        // At this point encOptionsList has one entry per receiver, in the same order, so index i
        // in the log arguments names the receiver whose options failed.
        for (int i = 0; i < encOptionsList.size(); i++)
        {
            EncryptOptions encOpt = encOptionsList.get(i);
            String strCryptoType = encOptionsList.get(i).getCryptoType();
            if (strCryptoType == null || strCryptoType.equalsIgnoreCase(""))
            {
                logger.l7dlog(Level.ERROR, "encryption_config_error_no_encryption_type", new Object[] { receiverList.get(i), manifestFileName }, null);
                return false;
            }
            if (strCryptoType.equalsIgnoreCase("pkcs7"))
            {
                if (!validPKCS7EncryptOptions(encOpt))
                {
                    logger.l7dlog(Level.ERROR, "broadcast_encryption_bad_config", new Object[] { receiverList.get(i), manifestFileName }, null);
                    return false;
                }
                continue;
            }
            if (strCryptoType.equalsIgnoreCase("pgp"))
            {
                if (!validPGPEncryptOptions(encOpt))
                {
                    logger.l7dlog(Level.ERROR, "broadcast_encryption_bad_config", new Object[] { receiverList.get(i), manifestFileName }, null);
                    return false;
                }
                continue;
            }
            logger.l7dlog(Level.ERROR, "encryption_config_error_unknown_encryption_type_distList", new Object[] { strCryptoType, receiverList.get(i), manifestFileName }, null);
            return false;
        }

        // Every crypto type is compared with the first one, ignoring case; the first mismatch is
        // reported with both receivers and both types.
        String strCryptoType = encOptionsList.get(0).getCryptoType();
        for (int i = 1; i < encOptionsList.size(); i++)
        {
            String strNextCryptoType = encOptionsList.get(i).getCryptoType();
            if (!strCryptoType.equalsIgnoreCase(strNextCryptoType))
            {
                logger.l7dlog(Level.ERROR, "broadcast_encryption_incompatible_types", new Object[] { manifestFileName, receiverList.get(0), strCryptoType, receiverList.get(i), strNextCryptoType }, null);
                return false;
            }
        }

        // The algorithm getters are non-null here because validPKCS7EncryptOptions and
        // validPGPEncryptOptions already rejected a missing algorithm. PKCS7 algorithms are
        // compared as trimmed strings, and PGP algorithms by the enum's toString.
        if (strCryptoType.equalsIgnoreCase("pkcs7"))
        {
            String strAlgorithm = encOptionsList.get(0).getPKCS7Algorithm().trim();
            for (int i = 1; i < encOptionsList.size(); i++)
            {
                String strNextAlgorithm = encOptionsList.get(i).getPKCS7Algorithm().trim();
                if (!strNextAlgorithm.equalsIgnoreCase(strAlgorithm))
                {
                    logger.l7dlog(Level.ERROR, "broadcast_encryption_incompatible_algorithms", new Object[] { manifestFileName, receiverList.get(0), strAlgorithm, receiverList.get(i), strNextAlgorithm }, null);
                    return false;
                }
            }

        } else
        if (strCryptoType.equalsIgnoreCase("pgp"))
        {
            String strAlgorithm = encOptionsList.get(0).getPGPEncAlg().toString();
            for (int i = 1; i < encOptionsList.size(); i++)
            {
                String strNextAlgorithm = encOptionsList.get(i).getPGPEncAlg().toString();
                if (!strNextAlgorithm.equalsIgnoreCase(strAlgorithm))
                {
                    logger.l7dlog(Level.ERROR, "broadcast_encryption_incompatible_algorithms", new Object[] { manifestFileName, receiverList.get(0), strAlgorithm, receiverList.get(i), strNextAlgorithm }, null);
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Accepts a file name only if it has at most 64 characters, uses only characters from
     * filenameAlphabet, neither starts nor ends with a dot or a space, and, when it has three or
     * more characters, does not match the device-name pattern. For example, "report.txt" passes,
     * "a+b" fails on characters, ".cfg" fails on its start, "data " fails on its end and "Con.log"
     * fails as a device name. The first character is read without a length check, so the name must
     * not be empty.
     */
    public boolean checkName(String name)
    {
        int len = name.length();
        if (len > 64)
        {
            logger.l7dlog(Level.ERROR, "filename_too_long", new Object[] { name }, null);
            return false;
        }
        char c[] = name.toCharArray();
        for (int j = 0; j < len; j++)
            if (filenameAlphabet.indexOf(c[j]) < 0)
            {
                logger.l7dlog(Level.ERROR, "filename_has_invalid_chars", new Object[] { name }, null);
                return false;
            }

        // The checks above guarantee that every character is legal, so this test and the next one
        // catch only a dot or space at the edges.
        if (filenameBadStart.indexOf(c[0]) >= 0)
        {
            logger.l7dlog(Level.ERROR, "filename_invalid_start", new Object[] { name, name.substring(0, 1) }, null);
            return false;
        }
        if (filenameBadStart.indexOf(c[len - 1]) >= 0)
        {
            logger.l7dlog(Level.ERROR, "filename_invalid_end", new Object[] { name, name.substring(len - 1) }, null);
            return false;
        }
        // The shortest device names, such as CON or NUL, have three characters, so shorter names
        // skip the regular-expression match.
        if (len >= 3)
        {
            // Perl5Util takes a Perl-style /pattern/flags string; the trailing i makes the match
            // ignore case, so "con", "Aux.txt" and "LPT1.dat" are all rejected.
            if (m_perlUtil.match(m_strDevicePattern, name))
            {
                logger.l7dlog(Level.ERROR, "filename_has_invalid_prefix", new Object[] { name }, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Partner files are listed first, then distribution-list files, and that order becomes the
     * send order. When nothing is found and the single pattern has no * or ?, it is treated as a
     * literal file name and file_not_found is logged. A wildcard pattern that matches nothing is
     * not reported.
     */
    protected List<FileInfo> getFilesToSend(List<String> partnerDirs, List<String> dlDirs, List fileNamePatterns)
    {
        List<FileInfo> filesToSend = new ArrayList<FileInfo>();
        getPartnerFilesToSend(filesToSend, partnerDirs, fileNamePatterns);
        getDLFilesToSend(filesToSend, dlDirs, fileNamePatterns);
        if (filesToSend.size() == 0 && fileNamePatterns.size() == 1)
        {
            String filename = (String) fileNamePatterns.get(0);
            if (filename.indexOf('*') < 0 && filename.indexOf('?') < 0)
                logger.l7dlog(Level.ERROR, "file_not_found", new Object[] { filename }, null);
        }
        return filesToSend;
    }

    /**
     * For each distribution list, reads its manifest into a template FileInfo and adds a copy of
     * the template for each regular file in dlToHub/<name>. When patterns are given, only files
     * whose bare names match the combined glob are added. A list whose manifest cannot be read is
     * skipped silently here, because getManifestData has already logged the reason.
     */
    protected void getDLFilesToSend(List<FileInfo> filesToSend, List dlDirs, List filenamePatterns)
    {
        int count = dlDirs.size();
        for (int j = 0; j < count; j++)
        {
            String dlName = (String) dlDirs.get(j);
            File dir = new File(dlToHub, dlName);
            // The manifest is read again here, so the receiver list holds every non-blank line as
            // the file stands now, including names that validateDLDirs logged as unknown.
            FileInfo fiTemplate = getManifestData(dlName);
            if (fiTemplate != null && fiTemplate.getReceiverList() != null)
                if (filenamePatterns.size() > 0)
                {
                    // One Pattern built by globPattern from all the patterns is matched against
                    // bare file names; directories are skipped by the isFile test.
                    Pattern pattern = globPattern(filenamePatterns);
                    String list[] = dir.list();
                    int nlist = list.length;
                    for (int k = 0; k < nlist; k++)
                    {
                        File tempFile = new File(dir, list[k]);
                        if (tempFile.isFile() && pattern.matcher(list[k]).matches())
                        {
                            FileInfo fi = fiTemplate.shallowCopy();
                            fi.setFile(tempFile);
                            // Receives the length in bytes; doSend uses sizes only as fractions of
                            // their total, so the unit cancels out.
                            fi.setFileSizeMB(tempFile.length());
                            filesToSend.add(fi);
                        }
                    }

                } else
                {
                    String list[] = dir.list();
                    int nlist = list.length;
                    for (int k = 0; k < nlist; k++)
                    {
                        File tempFile = new File(dir, list[k]);
                        if (tempFile.isFile())
                        {
                            FileInfo fi = fiTemplate.shallowCopy();
                            fi.setFile(tempFile);
                            fi.setFileSizeMB(tempFile.length());
                            filesToSend.add(fi);
                        }
                    }

                }
        }

    }

    /**
     * Builds the template FileInfo for one distribution list: it reads dlManifests/<name>.mfs,
     * keeps each trimmed non-blank line as a receiver, and returns a FileInfo holding that
     * receiver list. It returns null if the manifest directory or file is missing or the read
     * fails. A manifest with no entries returns a template with an empty receiver list, not null.
     */
    protected FileInfo getManifestData(String dlName)
    {
        List<String> receiverList = new ArrayList<String>();
        if (!dlManifests.isDirectory())
        {
            logger.l7dlog(Level.ERROR, "bad_dlmanifest_directory", new Object[0], null);
            return null;
        }
        String manifestFileName = dlName + ".mfs";
        File manifestFile = new File(dlManifests, manifestFileName);
        if (!manifestFile.isFile())
        {
            logger.l7dlog(Level.ERROR, "bad_manifest_file", new Object[] { dlManifests, manifestFileName }, null);
            return null;
        }
        FileReader FR = null;
        BufferedReader BR = null;
        try
        {
            FR = new FileReader(manifestFile);
            BR = new BufferedReader(FR);
            String line;
            while ((line = BR.readLine()) != null)
            {
                line = line.trim();
                if (line.length() > 0)
                    receiverList.add(line);
            }
        }
        catch (Exception e)
        {
            logger.l7dlog(Level.ERROR, "manifest_file_read_failure", new Object[] { manifestFileName }, null);
            // A read failure clears the partial list so that a half-read manifest is never used.
            receiverList = null;
        }
        finally
        {
            if (BR != null)
                try
                {
                    BR.close();
                }
                catch (Exception e)
                {
                }
            if (FR != null)
                try
                {
                    FR.close();
                }
                catch (Exception e)
                {
                }
        }
        if (receiverList != null)
            return new FileInfo(null, null, null, true, receiverList);
        else
            return null;
    }

    /**
     * Adds a FileInfo without a receiver list for each regular file in toHub/<partner>, keeping
     * only names that match the combined glob when patterns are given. The file's byte length is
     * stored for the progress calculation in doSend.
     */
    protected void getPartnerFilesToSend(List<FileInfo> filesToSend, List partnerDirs, List filenames)
    {
        int count = partnerDirs.size();
        for (int j = 0; j < count; j++)
        {
            String name = (String) partnerDirs.get(j);
            File dir = new File(toHub, name);
            if (filenames.size() > 0)
            {
                Pattern pattern = globPattern(filenames);
                String list[] = dir.list();
                int nlist = list.length;
                for (int k = 0; k < nlist; k++)
                {
                    File tempFile = new File(dir, list[k]);
                    if (tempFile.isFile() && pattern.matcher(list[k]).matches())
                    {
                        FileInfo fileInfo = new FileInfo(tempFile, null);
                        fileInfo.setFileSizeMB(tempFile.length());
                        filesToSend.add(fileInfo);
                    }
                }

            } else
            {
                String list[] = dir.list();
                int nlist = list.length;
                for (int k = 0; k < nlist; k++)
                {
                    File tempFile = new File(dir, list[k]);
                    if (tempFile.isFile())
                    {
                        FileInfo fileInfo = new FileInfo(tempFile, null);
                        fileInfo.setFileSizeMB(tempFile.length());
                        filesToSend.add(fileInfo);
                    }
                }

            }
        }

    }

    /**
     * Asks the hub over SOAP for the status of "<target>/<filename>" in its outbox. A null reply
     * from sendSOAP returns null, which sendFile treats as a transient failure. A reply whose
     * first body element is not a FileStatus, or that otherwise fails to parse, is logged as fatal
     * and throws Bailout, which ends the whole run.
     */
    protected RemoteFile getOutboxFileStatus(String target, String filename)
    {
        logger.l7dlog(Level.DEBUG, "getOutboxFileStatus_start", new Object[0], null);
        SOAPEnvelope request = new SOAPEnvelope();
        request.body.add(new GetOutboxFileStatus(target + "/" + filename));
        SOAPEnvelope response = sendSOAP(request, GetOutboxFileStatus.action);
        if (response == null)
            return null;
        logger.l7dlog(Level.DEBUG, "getOutboxFileStatus_parsing_response", new Object[0], null);
        try
        {
            // On success the return leaves the method here, so the Bailout below is reached only
            // through the catch.
            return ((FileStatus) response.body.get(0)).file;
        }
        catch (Exception e)
        {
            logger.l7dlog(Level.FATAL, "getOutboxFileStatus_parsing_failure", new Object[] { e }, null);
        }
        throw new Bailout();
    }

    /**
     * Uploads one file and returns the HTTP status, or 500 for local and transient failures so
     * doSend retries them. It first asks the hub how much of the file it already holds and resumes
     * from there only when checkMD5 confirms the local prefix. It then streams the rest with an
     * HTTP PUT. On a 2xx result it stores a file-history record with the hub's process ids. The
     * input stream is closed on every path after it has been opened.
     */
    public int sendFile(File file, String target, String filename, String strMD5, boolean isBroadcastFile, String guid)
    {
        logger.l7dlog(Level.INFO, "send_file", new Object[] { file, target, filename }, null);
        logger.l7dlog(Level.INFO, "send_file_size", new Object[] { new Long(file.length()) }, null);
        String outboxTarget = null;
        // Distribution-list files go to the FTA_BROADCAST_BUSINESS outbox and URL login instead of
        // the trader name; the trader name is still recorded in the file history.
        if (isBroadcastFile)
            outboxTarget = FTA_BROADCAST_BUSINESS;
        else
            outboxTarget = target;
        RemoteFile remote = getOutboxFileStatus(outboxTarget, filename);
        if (remote == null)
        {
            logger.l7dlog(Level.INFO, "send_file_status_failed", new Object[0], null);
            try
            {
                // A 30-second pause before returning 500 spaces out the hub queries made by
                // doSend's next retry pass.
                Thread.sleep(30000L);
            }
            catch (Exception e)
            {
            }
            return 500;
        }
        long offset = 0L;
        // Status 0 means the hub has no part of the file, so the upload starts at zero. Otherwise
        // the hub holds remote.Length bytes. The upload resumes there only if checkMD5 accepts the
        // remote MD5, and restarts at zero if the check fails or the whole file is already
        // present. For example, a 1000-byte file with 400 matching bytes on the hub resumes at
        // 400; with 1000 bytes on the hub it is sent again from 0.
        if (remote.Status == 0)
        {
            logger.l7dlog(Level.DEBUG, "send_file_new", new Object[0], null);
        } else
        {
            offset = remote.Length;
            logger.l7dlog(Level.DEBUG, "send_file_preexists", new Object[] { new Long(offset) }, null);
            if (!checkMD5(file, offset, remote.MD5))
                offset = 0L;
            else
            if (offset == file.length())
                offset = 0L;
        }
        logger.l7dlog(Level.DEBUG, "send_file_starting_offset", new Object[] { new Long(offset) }, null);
        BufferedInputStream fis = null;
        try
        {
            fis = new BufferedInputStream(new FileInputStream(file));
            if (offset > 0L)
                logger.l7dlog(Level.DEBUG, "send_file_skipping_offset", new Object[] { new Long(offset) }, null);
            // Skipping positions the stream at the resume offset, so only the remaining bytes are
            // read into the request body; a skip of zero leaves it at the start.
            fis.skip(offset);
        }
        catch (IOException e)
        {
            logger.l7dlog(Level.INFO, "send_file_open_failure", new Object[] { file, e }, null);
            if (fis != null)
                try
                {
                    fis.close();
                }
                catch (Exception e1)
                {
                }
            return 500;
        }
        int status = 500;
        try
        {
            String urlStr = null;
            try
            {
                String clientUrl = (String) config.get("client_url");
                String clientLogin = null;
                if (isBroadcastFile)
                    clientLogin = FTA_BROADCAST_BUSINESS;
                else
                    clientLogin = target;
                // For example, a client_url of U, login acme, file a b.txt and offset 0 on a
                // 1000-byte file give
                // U/fts/acme/a+b.txt?startAt=0&fileLength=1000&senderdocumentid=a+b.txt.
                // URLEncoder turns spaces into '+'.
                urlStr = clientUrl + "/fts/" + URLEncoder.encode(clientLogin, "UTF-8") + "/" + URLEncoder.encode(filename, "UTF-8") + "?startAt=" + offset + "&fileLength=" + file.length() + "&senderdocumentid=" + URLEncoder.encode(filename, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Every Java platform must support UTF-8, so this branch is not expected to run;
                // if it does, the run is abandoned.
                logger.l7dlog(Level.FATAL, "send_file_url_failure", new Object[] { "", e }, null);
                throw new Bailout();
            }
            logger.l7dlog(Level.DEBUG, "send_file_put_url", new Object[] { urlStr }, null);
            // The overridden execute forces the connection to close after the request, so each
            // upload uses a fresh connection.
            PutMethod put = new PutMethod(urlStr) {

                @Override
                public int execute(HttpState state, HttpConnection connection) throws HttpException, IOException
                {
                    setConnectionCloseForced(true);
                    return super.execute(state, connection);
                }
            };
            // The range runs from the offset to the last byte. For example, a 1000-byte file
            // resumed at 400 sends "400-999" with a Content-Length of 600.
            put.addRequestHeader("Range", offset + "-" + (file.length() - 1L));
            // When the file is encrypted, doSend passes the MD5 of the encrypted work file, not of
            // the original.
            put.addRequestHeader("X-File-MD5", strMD5);
            Long cl = new Long(file.length() - offset);
            put.addRequestHeader("Content-Length", cl.toString());
            put.addRequestHeader("Client-Version", Version.CVS_TAG);
            if (isBroadcastFile)
                put.addRequestHeader("X-Hub-DistributionList-Id", guid);
            RequestEntity body = null;
            // Both entities stream exactly cl bytes from fis; the GUI variant also reports upload
            // progress to the shared components.
            if (m_sharedComponents == null)
                body = new InputStreamRequestEntity(fis, cl.longValue());
            else
                body = new GUIInputStreamRequestEntity(fis, cl.longValue(), m_sharedComponents, null);
            put.setRequestEntity(body);
            HttpMethodParams params = put.getParams();
            // With expect-continue the client sends the headers first and waits for the server's
            // interim response before streaming the body, so a rejected request does not transfer
            // the file.
            params.setBooleanParameter("http.protocol.expect-continue", true);
            put.setParams(params);
            try
            {
                // Bailout from runMethod is rethrown to end the run; any other exception becomes a
                // 500, which doSend retries.
                status = runMethod(put, new Long(file.length()));
            }
            catch (Bailout e)
            {
                throw e;
            }
            catch (Exception e)
            {
                logger.l7dlog(Level.INFO, "send_file_failure", new Object[] { e }, null);
                return 500;
            }
            // runMethod reports a timeout as -1, which is turned into a 500 after the same
            // 30-second pause.
            if (status == -1)
            {
                logger.l7dlog(Level.INFO, "send_file_timeout", new Object[0], null);
                try
                {
                    Thread.sleep(30000L);
                }
                catch (Exception e)
                {
                }
                return 500;
            }
            // A missing response header makes the getValue call throw, which is caught, so history
            // is stored with null ids. If the first header is missing, the second is not read.
            if (status >= 200 && status < 300)
            {
                String hubProcessId = null;
                String hubChildProcessIds = null;
                try
                {
                    hubProcessId = put.getResponseHeader(HUB_PROCESS_ID).getValue();
                    hubChildProcessIds = put.getResponseHeader(HUB_CHILD_PROCESS_IDS).getValue();
                }
                catch (Exception e)
                {
                }
                storeFileHistory(hubProcessId, hubChildProcessIds, filename, (String) config.get("client_login"), target, FileHistory.DIRECTION_SEND);
                logger.l7dlog(Level.INFO, "send_file_success", new Object[] { file, target, filename, hubProcessId }, null);
            } else
            {
                // "Timeout" stays as the reason only when reading the status text throws a
                // NullPointerException.
                String reason = "Timeout";
                try
                {
                    reason = put.getStatusText();
                }
                catch (NullPointerException e) { }
                logger.l7dlog(Level.INFO, "send_file_failure", new Object[] { reason }, null);
                try
                {
                    // readable is applied to the response body; the body is logged only when it
                    // returns non-null text.
                    String text = readable(put.getResponseBodyAsString());
                    if (text != null)
                        logger.l7dlog(Level.INFO, "send_file_failure_body", new Object[] { text }, null);
                }
                catch (NullPointerException e) { }
                catch (IOException ioe)
                {
                    logger.l7dlog(Level.FATAL, "send_file_failure_body", new Object[] { "IOException: " + ioe.getMessage() }, null);
                }
            }
            return status;
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Runs one send: collects receivers and files, then makes up to maxRetries + 1 passes, each
     * over the files that failed with a retryable result in the previous pass. Each file is
     * name-checked, given an MD5 and a state file, encrypted if configured, uploaded, and on
     * success moved to its archive directory. Files still failing after the last pass have their
     * encrypted work files deleted and are logged as errors. Progress runs from 10 to 90 across
     * the files, weighted by size, and ends at 100.
     */
    public void doSend(String trader, List fileNamePatterns)
    {
        setStatus(10, "Collecting files to send");
        updateOutputWindow();
        List<String> partnerDirs = new ArrayList<String>();
        List<String> dlDirs = new ArrayList<String>();
        getReceivers(partnerDirs, dlDirs, trader);
        updateOutputWindow();
        List<FileInfo> filesToSend = getFilesToSend(partnerDirs, dlDirs, fileNamePatterns);
        CryptoService cs = new CryptoService();
        // j runs from 0 to maxRetries inclusive. Once a pass leaves no failures, the remaining
        // passes run over an empty list and do nothing.
        for (int j = 0; j <= maxRetries; j++)
        {
            double totalSize = 0;
            double currentFileSize = 0;
            double currentFileFractionOfTotal = 0;
            int lastStatus = 0;
            int range = 80;
            List<FileInfo> failed = new ArrayList<FileInfo>();
            int count = filesToSend.size();
            totalSize = 0;
            for (int i = 0; i < count; i++)
            {
                FileInfo fileInfo = filesToSend.get(i);
                totalSize += fileInfo.getFileSizeMB();
            }

            for (int k = 0; k < count; k++)
            {
                FileInfo fileInfo = filesToSend.get(k);
                currentFileSize = ((fileInfo.getFileSizeMB()));
                // Each file's share of the 80-point progress range is its size over the pass
                // total. For example, files of 300 and 100 bytes give fractions 0.75 and 0.25: the
                // first shows 25 while sending and ends at 70, and the second ends at 90.
                currentFileFractionOfTotal = currentFileSize / totalSize;
                File file = fileInfo.getFile();
                // Progress restarts at 10 on each pass, because every pass covers its own list of
                // files.
                if (k == 0)
                    lastStatus = 10;
                setStatus(lastStatus, "Preparing to send: " + file.getName());
                if (file != null)
                {
                    if (!file.exists())
                    {
                        logger.l7dlog(Level.ERROR, "file_disappeared", new Object[] { file }, null);
                        continue;
                    }
                    if (file.isFile())
                    {
                        String filename = file.getName();
                        if (checkName(filename))
                        {
                            // An encrypted work file sits in a temp directory under the trader's
                            // directory, so its trader is the grandparent's name. For example,
                            // toHub/acme/temp/x gives acme. A retry pass can hold the work file
                            // instead of the original, which is why this check is needed.
                            String target = null;
                            if (isEncrypted(file))
                                target = file.getParentFile().getParentFile().getName();
                            else
                                target = file.getParentFile().getName();
                            File arcdir;
                            if (fileInfo.isBroadcastFile())
                                arcdir = new File(dlArchive, target);
                            else
                                arcdir = new File(archive, target);
                            File arcfile = new File(arcdir, filename);
                            // An existing archive file of the same name stops the send, so an
                            // earlier archived file is never overwritten; the file stays in the
                            // outbound directory and no progress is added for it.
                            if (arcfile.exists())
                            {
                                logger.l7dlog(Level.ERROR, "archive_collision", new Object[] { filename, arcdir }, null);
                                System.out.println(new Timestamp(System.currentTimeMillis()) + " ERROR " + "Skipping " + filename + "; a file by that name already exists in ." + arcdir);
                                continue;
                            }
                            String strMD5Original = fileInfo.getMD5();
                            String strMD5Http = strMD5Original;
                            // The MD5 is computed only when the FileInfo has none and is then
                            // stored in it, so retry passes reuse it. strMD5Http starts as the
                            // original's MD5 and is replaced by the encrypted file's MD5 before
                            // upload.
                            if (strMD5Original == null || strMD5Original.length() == 0)
                            {
                                logger.l7dlog(Level.DEBUG, "start_md5_send_file", new Object[] { file.getName() }, null);
                                strMD5Original = genMD5(file, file.length());
                                logger.l7dlog(Level.DEBUG, "end_md5_send_file", new Object[] { file.getName(), strMD5Original }, null);
                                strMD5Http = strMD5Original;
                                fileInfo.setMD5(strMD5Original);
                                if (strMD5Http == null || strMD5Http.length() == 0)
                                {
                                    logger.l7dlog(Level.ERROR, "checkFileMD5", new Object[] { filename }, null);
                                    continue;
                                }
                            }
                            // The state file is derived from the file and its original MD5 by
                            // calcStateFile.
                            File fileState = calcStateFile(file, strMD5Original);
                            boolean bArchive = false;
                            String strStatus = "";
                            String strBroadcastGuid = "";
                            // An existing state file supplies the status and, for
                            // distribution-list files, the GUID. Without one the status starts as
                            // send.started. An existing but empty state file leaves the status as
                            // "", which is treated as not yet sent.
                            if (fileState.exists())
                            {
                                Properties props = loadPropertiesFromStateFile(fileState);
                                if (props.size() > 0)
                                {
                                    strStatus = props.getProperty("status");
                                    if (fileInfo.isBroadcastFile())
                                    {
                                        strBroadcastGuid = props.getProperty("file.guid");
                                        if (strBroadcastGuid == null)
                                            strBroadcastGuid = "";
                                    }
                                }
                            } else
                            {
                                strStatus = "send.started";
                            }
                            // A distribution-list file without a stored GUID has its receiver list
                            // registered through exchangeDistList. The returned GUID is written
                            // into the state file below, so later passes and runs reuse it, and
                            // each partner's entry status is logged at debug level.
                            if (fileInfo.isBroadcastFile() && strBroadcastGuid.length() == 0)
                            {
                                ListEntriesStatus responseList = exchangeDistList(file.getName(), fileInfo.getReceiverList());
                                strBroadcastGuid = responseList.getGuid();
                                StringBuilder statusReport = new StringBuilder("\nGUID: " + strBroadcastGuid + "\n");
                                for (int i = 0; i < responseList.size(); i++)
                                {
                                    EntryStatus es = (EntryStatus) responseList.get(i);
                                    statusReport.append(es.getTradingPartnerId() + ", " + es.getStatus() + "\n");
                                }

                                logger.l7dlog(Level.DEBUG, "distList_soap_response", new Object[] { statusReport.toString() }, null);
                            }
                            // An existing state file is written with null status, MD5 and crypto
                            // type and only the GUID supplied; a new one receives the initial
                            // status, the original MD5 and "no crypto".
                            if (fileState.exists())
                                writeStateFile(fileState, file, null, null, null, strBroadcastGuid);
                            else
                                writeStateFile(fileState, file, strStatus, strMD5Original, "no crypto", strBroadcastGuid);
                            // A send.complete status means an earlier attempt uploaded the file
                            // but did not archive it, so the upload is skipped and the file goes
                            // straight to archiving.
                            if (!strStatus.equalsIgnoreCase("send.complete"))
                            {
                                // An encrypted work file left by an earlier attempt is reused
                                // first. processCrypto runs only if the file is still unencrypted,
                                // and it may return the same file when no encryption is
                                // configured, or null when encryption fails.
                                if (!isEncrypted(file))
                                {
                                    file = getPreviouslyEncryptedVersionIfExists(fileState, file, strMD5Original, strBroadcastGuid);
                                    fileInfo.setFile(file);
                                }
                                if (!isEncrypted(file))
                                {
                                    file = processCrypto(fileState, file, target, filename, strMD5Original, strBroadcastGuid, fileInfo.getReceiverList());
                                    fileInfo.setFile(file);
                                }
                                setStatus((int) (lastStatus + 0.25D * currentFileFractionOfTotal * range), "Sending: " + filename);
                                updateOutputWindow();
                                int result = -1;
                                // A null file leaves result at -1, which is neither 2xx nor 4xx;
                                // the file is not added to failed either, so it stays unsent for
                                // this run.
                                if (file != null)
                                {
                                    if (isEncrypted(file))
                                    {
                                        // processPKCS7 and processPGP store the encrypted file's
                                        // MD5 under file.md5, and that value goes into the
                                        // X-File-MD5 header.
                                        Properties props = loadPropertiesFromStateFile(fileState);
                                        strMD5Http = props.getProperty("file.md5");
                                    }
                                    result = sendFile(file, target, filename, strMD5Http, fileInfo.isBroadcastFile(), strBroadcastGuid);
                                }
                                setStatus((int) (lastStatus + currentFileFractionOfTotal * range), "Finalizing: " + filename);
                                if (result >= 200 && result < 300)
                                {
                                    // After a successful upload the encrypted work file is deleted
                                    // and the original takes its place, so the original is what
                                    // gets archived. If calcOrigFile fails, file becomes null; the
                                    // archive step then skips the rename but still deletes the
                                    // state file.
                                    if (isEncrypted(file))
                                    {
                                        File fileOrig = null;
                                        try
                                        {
                                            fileOrig = cs.calcOrigFile(file);
                                        }
                                        catch (IOException e)
                                        {
                                            logger.l7dlog(Level.ERROR, "file_name_calculate_failure", new Object[] { file.getAbsolutePath(), new Exception("Could not calculate original file name") }, null);
                                        }
                                        if (!file.delete())
                                            logger.l7dlog(Level.INFO, "delete_file_failure", new Object[] { new Exception("Could not delete file"), target, filename }, null);
                                        file = fileOrig;
                                    }
                                    // send.complete is written before the move, so if the rename
                                    // fails or the run stops here, the next run archives the file
                                    // without uploading it again.
                                    strStatus = "send.complete";
                                    writeStateFile(fileState, file, strStatus, null, null, strBroadcastGuid);
                                    bArchive = true;
                                } else
                                if (result >= 400 && result < 500)
                                    logger.l7dlog(Level.ERROR, "send_file_rejected", new Object[] { file, target, filename }, null);
                                else
                                if (file != null)
                                    failed.add(fileInfo);
                            } else
                            {
                                bArchive = true;
                            }
                            // The else belongs to the inner if: the state file and its directory
                            // are removed only when the rename succeeds or there is no file to
                            // move. A failed rename keeps the state file for the next run.
                            if (bArchive)
                                if (file != null && !file.renameTo(arcfile))
                                    logger.l7dlog(Level.ERROR, "move_failed", new Object[] { file, arcfile }, null);
                                else
                                {
                                    if (fileState.delete())
                                        logger.l7dlog(Level.DEBUG, "lock_file_delete", new Object[] { file }, null);
                                    deleteStateDirectory(fileState);
                                }
                            // Only files that reach this point add their share of progress; files
                            // skipped earlier through continue add nothing.
                            lastStatus = (int) (lastStatus + currentFileFractionOfTotal * range);
                            updateOutputWindow();
                        }
                    }
                }
            }

            // The files that failed become the input to the next pass.
            filesToSend = failed;
        }

        for (int k = 0; k < filesToSend.size(); k++)
        {
            FileInfo fileInfo = filesToSend.get(k);
            File file = fileInfo.getFile();
            String filename = file.getName();
            String target = file.getParentFile().getName();
            // Encrypted work files of files that never got through are deleted, so a later run
            // encrypts again from the original.
            if (isEncrypted(file))
            {
                if (!file.delete())
                    logger.l7dlog(Level.INFO, "encrypted_work_file_delete_failure", new Object[] { file.getAbsolutePath(), target }, null);
                deleteStateDirectory(file);
            }
            logger.l7dlog(Level.ERROR, "send_file_after_retries", new Object[] { file, target, filename, new Integer(maxRetries) }, null);
        }

        setStatus(100, "Send completed.");
        updateOutputWindow();
    }

    /**
     * Chooses and runs the encryption for one file. For a distribution list it gathers the options
     * of every receiver with a non-blank crypto type; otherwise it uses the options under
     * "send_encrypt_<target>". Options that fail validation end the whole run with Bailout. The
     * first type found selects processPKCS7 or processPGP. With no options, or with an unknown
     * type, the file is returned unchanged. The method returns the encrypted work file, the
     * original file, or null when encryption fails.
     */
    protected File processCrypto(File fileState, File file, String strTarget, String strFilename, String strMD5, String strBroadcastGuid, List<String> receiverList)
    {
        File fileRet = null;
        String strCryptoType = null;
        ArrayList<EncryptOptions> alEncOpts = new ArrayList<EncryptOptions>();
        if (receiverList != null && receiverList.size() > 0)
        {
            String[] receivers = receiverList.toArray(new String[0]);
            for (int i = 0; i < receivers.length; i++)
            {
                String strKey = "send_encrypt_" + receivers[i];
                EncryptOptions eno = (EncryptOptions) hmCrypto.get(strKey.toLowerCase());
                // Receivers with blank crypto types are skipped here. A single trader's options
                // with a blank but non-null type are validated instead, and that validation fails
                // and aborts the run.
                if (eno != null && eno.getCryptoType() != null && !eno.getCryptoType().equalsIgnoreCase(""))
                {
                    if (!validEncryptOptions(eno))
                    {
                        logger.l7dlog(Level.ERROR, "encryption_config_invalid", new Object[] { strTarget, strFilename }, null);
                        throw new Bailout();
                    }
                    if (strCryptoType == null)
                        strCryptoType = eno.getCryptoType();
                    alEncOpts.add(eno);
                }
            }

        } else
        {
            String strKey = "send_encrypt_" + strTarget;
            EncryptOptions eno = (EncryptOptions) hmCrypto.get(strKey.toLowerCase());
            if (eno != null && eno.getCryptoType() != null)
            {
                if (!validEncryptOptions(eno))
                {
                    logger.l7dlog(Level.ERROR, "encryption_config_invalid", new Object[] { strTarget, strFilename }, null);
                    throw new Bailout();
                }
                if (strCryptoType == null)
                    strCryptoType = eno.getCryptoType();
                alEncOpts.add(eno);
            }
        }
        if (strCryptoType == null || alEncOpts.size() <= 0)
            fileRet = file;
        else
        {
            // The file's directory must have at least the plaintext size free. For example, a 50
            // MB file with 40 MB free ends the run with Bailout before any encryption starts.
            long lSpace = getSpaceAvailable(file.getParentFile());
            if (file.length() > lSpace)
            {
                logger.l7dlog(Level.FATAL, "send_file_insufficient_space", new Object[] { new Long(lSpace), new Long(file.length()) }, null);
                throw new Bailout();
            }
            if (strCryptoType.equalsIgnoreCase("pkcs7"))
                fileRet = processPKCS7(fileState, file, strTarget, strFilename, strMD5, alEncOpts, strBroadcastGuid);
            else
            if (strCryptoType.equalsIgnoreCase("pgp"))
                fileRet = processPGP(fileState, file, strTarget, strFilename, strMD5, alEncOpts, strBroadcastGuid);
            else
                fileRet = file;
        }
        return fileRet;
    }

    /**
     * Checks the options for the configured crypto type. A null or blank type fails, PKCS7 and PGP
     * go to their own checks, and any other type is logged as unknown and fails.
     */
    protected boolean validEncryptOptions(EncryptOptions encryptOptions)
    {
        String encryptType = null;
        encryptType = encryptOptions.getCryptoType();
        if (encryptType == null || encryptType.trim().equals(""))
            return false;
        if (encryptType.equalsIgnoreCase("pkcs7"))
            return validPKCS7EncryptOptions(encryptOptions);
        if (encryptType.equalsIgnoreCase("pgp"))
            return validPGPEncryptOptions(encryptOptions);
        logger.l7dlog(Level.ERROR, "encryption_config_error_unknown_encryption_type", new Object[] { encryptType }, null);
        return false;
    }

    /**
     * Reports every problem before returning rather than stopping at the first. The algorithm must
     * be set and known to CryptoUtil.getOID, and the certificate name must be the path of an
     * existing regular file.
     */
    protected boolean validPKCS7EncryptOptions(EncryptOptions encryptOptions)
    {
        boolean valid = true;
        String strCertPath = null;
        File certFile = null;
        if (encryptOptions.getPKCS7Algorithm() == null)
        {
            logger.l7dlog(Level.ERROR, "pkcs7_encrypt_options_invalid_algorithm_missing", null);
            valid = false;
        } else
        {
            try
            {
                CryptoUtil.getOID(encryptOptions.getPKCS7Algorithm());
            }
            catch (ConfigurationException e)
            {
                logger.l7dlog(Level.ERROR, "pkcs7_encrypt_options_invalid_algorithm_missing", new Object[] { encryptOptions.getPKCS7Algorithm() }, null);
                valid = false;
            }
        }
        if (encryptOptions.getPKCS7CertName() == null)
        {
            logger.l7dlog(Level.ERROR, "pkcs7_encrypt_options_invalid_certname_missing", null);
            valid = false;
        } else
        {
            strCertPath = encryptOptions.getPKCS7CertName();
            certFile = new File(strCertPath);
            if (!certFile.isFile())
            {
                logger.l7dlog(Level.ERROR, "pkcs7_encrypt_options_invalid_certfile_not_file", new Object[] { strCertPath }, null);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Checks that an encryption algorithm is set, that the public keyring path names an existing
     * regular file, and that at least one public key user id is given. Signing settings are not
     * checked here; validatePGPEncryptOptions covers them in processPGP.
     */
    protected boolean validPGPEncryptOptions(EncryptOptions encryptOptions)
    {
        boolean valid = true;
        String strKeyRingFilePath = null;
        File ringFile = null;
        if (encryptOptions.getPGPEncAlg() == null)
        {
            logger.l7dlog(Level.ERROR, "pgp_encrypt_options_invalid_encalg_missing", null);
            valid = false;
        }
        if (encryptOptions.getPGPublicKeyRingName() == null)
        {
            logger.l7dlog(Level.ERROR, "pgp_encrypt_options_invalid_publickeyring_missing", null);
            valid = false;
        } else
        {
            strKeyRingFilePath = encryptOptions.getPGPublicKeyRingName();
            ringFile = new File(strKeyRingFilePath);
            if (!ringFile.isFile())
            {
                logger.l7dlog(Level.ERROR, "pgp_encrypt_options_invalid_publickeyring_not_file", new Object[] { strKeyRingFilePath }, null);
                valid = false;
            }
        }
        if (encryptOptions.getPGPPublicKeyUserIDs() == null || encryptOptions.getPGPPublicKeyUserIDs().length <= 0)
        {
            logger.l7dlog(Level.ERROR, "pgp_encrypt_options_invalid_publickeyuserid_missing", null);
            valid = false;
        }
        return valid;
    }

    /**
     * Loads each receiver's certificate from its PEM file once and caches it in the
     * EncryptOptions, so later files skip loading. A certificate that is missing, unreadable or
     * has a public key smaller than the configured minimum makes the method return null. It then
     * encrypts the file once for all certificates with the first receiver's algorithm, writes the
     * work file, and records encryption.complete with the work file's MD5. An I/O or encryption
     * error records encryption.error and returns null.
     */
    protected File processPKCS7(File fileState, File file, String strTarget, String strFilename, String strMD5, ArrayList<EncryptOptions> encOpts, String strBroadcastGuid)
    {
        if (encOpts != null && encOpts.size() > 0)
        {
            if (logger.isInfoEnabled())
                logger.l7dlog(Level.INFO, "send_file_encryption_via_pkcs7", new Object[0], null);
            for (int i = 0; i < encOpts.size(); i++)
            {
                EncryptOptions eno = encOpts.get(i);
                // A certificate already loaded for an earlier file is not read again.
                if (eno.getPKCS7Certificate() != null)
                    continue;
                String strCertFileName = eno.getPKCS7CertName();
                if (strCertFileName == null)
                {
                    logger.l7dlog(Level.FATAL, "expected_certificate_not_found", new Object[] { strCertFileName, strTarget }, null);
                    throw new Bailout();
                }
                File fileCert = new File(strCertFileName);
                if (!fileCert.exists())
                {
                    logger.l7dlog(Level.FATAL, "expected_certificate_not_found", new Object[] { strCertFileName, strTarget }, null);
                    throw new Bailout();
                }
                X509Certificate cert = null;
                try
                {
                    cert = CryptoUtil.getX509CertFromPEMFile(fileCert);
                    int iCertKeySize = CryptoUtil.getCertPublicKeySize(cert);
                    if (iCertKeySize >= eno.getPKCS7MinCertSize())
                    {
                        // The stored certificate is read from the file a second time instead of
                        // reusing cert.
                        eno.setPKCS7Certificate(CryptoUtil.getX509CertFromPEMFile(fileCert));
                    } else
                    {
                        Exception e = new Exception("Public key smaller then required");
                        logger.l7dlog(Level.ERROR, "public_key_smaller_then_minimum_threshold", new Object[] { e }, e);
                        return null;
                    }
                }
                catch (FileNotFoundException fnfe)
                {
                    logger.l7dlog(Level.ERROR, "expected_certificate_not_found", new Object[] { strCertFileName, strTarget, fnfe.getMessage() }, fnfe);
                    return null;
                }
                catch (CertificateException ce)
                {
                    logger.l7dlog(Level.ERROR, "expected_certificate_not_found", new Object[] { strCertFileName, ce.getMessage() }, ce);
                    return null;
                }
            }

        }
        // encOpts must not be null, since its size is read here without a check; processCrypto
        // always passes a non-empty list.
        if (encOpts.size() > 0)
        {
            try
            {
                // encryption.started is recorded before any output is written, so an interrupted
                // run is not mistaken for a complete one; getPreviouslyEncryptedVersionIfExists
                // reuses work files only after encryption.complete.
                writeStateFile(fileState, file, "encryption.started", strMD5, encOpts.get(0).getCryptoType(), strBroadcastGuid);
                CryptoService cs = new CryptoService();
                File fileEncWork = cs.calcCryptoWorkFile(file, "temp");
                // A leftover work file is removed first, so a partial output from an earlier
                // attempt cannot be taken for the result.
                if (fileEncWork.exists())
                    if (!fileEncWork.delete())
                        logger.l7dlog(Level.ERROR, "encrypted_work_file_delete_failure", new Object[] { fileEncWork.getAbsolutePath(), strTarget }, null);
                logger.l7dlog(Level.INFO, "send_file_encryption_start", new Object[] { strFilename, strTarget }, null);
                String strAlg = null;
                ArrayList<X509Certificate> alCerts = new ArrayList<X509Certificate>();
                for (int i = 0; i < encOpts.size(); i++)
                {
                    EncryptOptions eno = encOpts.get(i);
                    X509Certificate cert = eno.getPKCS7Certificate();
                    if (strAlg == null)
                        strAlg = eno.getPKCS7Algorithm();
                    alCerts.add(cert);
                }

                new CryptoService().pkcs7EncryptFile(file, fileEncWork, alCerts.toArray(new X509Certificate[0]), strAlg);
                logger.l7dlog(Level.INFO, "send_file_encryption_end", new Object[] { strFilename, strTarget }, null);
                // A missing or empty output returns null without a status write, which leaves the
                // state at encryption.started.
                if (fileEncWork.exists() && fileEncWork.length() > 0L)
                {
                    logger.l7dlog(Level.DEBUG, "start_md5_pkcs7_encrypted_file", new Object[] { file.getName() }, null);
                    strMD5 = genMD5(fileEncWork, fileEncWork.length());
                    logger.l7dlog(Level.DEBUG, "end_md5_pkcs7_encrypted_file", new Object[] { file.getName(), strMD5 }, null);
                    writeStateFile(fileState, file, "encryption.complete", strMD5, encOpts.get(0).getCryptoType(), strBroadcastGuid);
                    return fileEncWork;
                } else
                {
                    return null;
                }
            }
            catch (IOException ioe)
            {
                logger.l7dlog(Level.ERROR, "encryption_file_io_failure", new Object[] { file.getAbsolutePath(), ioe.getMessage() }, ioe);
                writeStateFile(fileState, file, "encryption.error", strMD5, encOpts.get(0).getCryptoType(), strBroadcastGuid);
                return null;
            }
            catch (PKCS7EncryptionException pcsee)
            {
                logger.l7dlog(Level.ERROR, "encryption_error", new Object[] { file.getAbsolutePath(), pcsee.getMessage() }, pcsee);
                writeStateFile(fileState, file, "encryption.error", strMD5, encOpts.get(0).getCryptoType(), strBroadcastGuid);
                return null;
            }
        } else
        {
            return file;
        }
    }

    /**
     * Collects every problem in the options into one message and throws a single Exception, or
     * returns quietly when there are none. Both PKCS7 and PGP are accepted as types, ignoring
     * case. Public key user ids and the public keyring path are always required. When signing is
     * on, the secret keyring path, the secret key user id and the password are required as well.
     */
    protected void validatePGPEncryptOptions(EncryptOptions eno)
        throws Exception
    {
        StringBuilder sb = new StringBuilder();
        if (eno.getCryptoType() == null || !eno.getCryptoType().equalsIgnoreCase("PKCS7") && !eno.getCryptoType().equalsIgnoreCase("PGP"))
            sb.append(":  Encryption type not valid, must be [PKCS7/GPG]");
        if (eno.getPGPPublicKeyUserIDs() == null || eno.getPGPPublicKeyUserIDs().length == 0)
            sb.append(":  Public key user id used for encryption not provided");
        if (eno.getPGPublicKeyRingName() == null || eno.getPGPublicKeyRingName().length() == 0)
            sb.append(":  Public keyring path not provided" + sb.toString());
        if (eno.getPGPSign())
        {
            if (eno.getPGPSecretKeyRingName() == null || eno.getPGPSecretKeyRingName().length() == 0)
                sb.append(":  Secret keyring path not provided" + sb.toString());
            if (eno.getPGPSecKeyUserID() == null || eno.getPGPSecKeyUserID().length() == 0)
                sb.append(":  Secret key user id not provided" + sb.toString());
            if (eno.getPGPPassword() == null || eno.getPGPPassword().length() == 0)
                sb.append(":  Secret keyring password not provided" + sb.toString());
        }
        if (sb.length() > 0)
            throw new Exception("Encryption configuration not complete" + sb.toString());
        else
            return;
    }

    /**
     * Encrypts one file for every receiver's PGP public keys. It first loads and caches keyrings
     * with initKeyRings, which throws Bailout on failure, and checks each option set with
     * validatePGPEncryptOptions, returning null on the first problem. It then looks up every user
     * id's encryption key, rejecting keys that are missing, weaker than the minimum or invalid.
     * The output is signed and encrypted, or only encrypted, using the first receiver's settings,
     * and encryption.complete is recorded with the work file's MD5. The PGP failure paths return
     * null without writing encryption.error, and both streams are closed in the finally block.
     */
    protected File processPGP(File fileState, File file, String strTarget, String strFilename, String strMD5, ArrayList<EncryptOptions> encOpts, String strBroadcastGuid)
    {
        HSPGPUtil pgpUtil = new HSPGPUtil();
        if (encOpts != null && encOpts.size() > 0)
        {
            for (int i = 0; i < encOpts.size(); i++)
            {
                EncryptOptions eno = encOpts.get(i);
                // Keyrings are loaded before validation, so a missing or unreadable keyring ends
                // the run even if validation would have failed.
                initKeyRings(eno, strTarget, pgpUtil);
            }

        }
        // Runs like a for loop over encOpts and returns null at the first invalid option set.
        int i = 0;
        do
        {
            if (i >= encOpts.size())
                break;
            EncryptOptions eno = encOpts.get(i);
            try
            {
                validatePGPEncryptOptions(eno);
            }
            catch (Exception e)
            {
                logger.l7dlog(Level.ERROR, "encryption_config_error", new Object[] { e.getMessage() }, null);
                return null;
            }
            i++;
        } while (true);
        if (encOpts.size() > 0)
        {
            if (logger.isInfoEnabled())
                logger.l7dlog(Level.INFO, "send_file_encryption_via_pgp", new Object[0], null);
            // encryption.started is recorded only after all options have passed validation.
            writeStateFile(fileState, file, "encryption.started", strMD5, encOpts.get(0).getCryptoType(), strBroadcastGuid);
            CryptoService cs = new CryptoService();
            File fileEncWork = null;
            try
            {
                fileEncWork = cs.calcCryptoWorkFile(file, "temp");
            }
            catch (IOException ioe)
            {
                logger.l7dlog(Level.ERROR, "file_name_calculate_failure", new Object[] { file.getAbsolutePath(), new Exception("Could not calculate original file name") }, null);
                return null;
            }
            if (fileEncWork.exists())
                if (!fileEncWork.delete())
                    logger.l7dlog(Level.ERROR, "encrypted_work_file_delete_failure", new Object[] { fileEncWork.getAbsolutePath(), strTarget }, null);
            logger.l7dlog(Level.INFO, "send_file_encryption_start", new Object[] { strFilename, strTarget }, null);
            InputStream fisSource = null;
            OutputStream fosTarget = null;
            try
            {
                try
                {
                    fisSource = new BufferedInputStream(new FileInputStream(file));
                }
                catch (IOException ioe)
                {
                    logger.l7dlog(Level.ERROR, "no_such_file", new Object[] { strFilename, strTarget }, null);
                    return null;
                }
                try
                {
                    fosTarget = new BufferedOutputStream(new FileOutputStream(fileEncWork));
                }
                catch (IOException ioe)
                {
                    logger.l7dlog(Level.ERROR, "encryption_file_io_failure", new Object[] { strFilename, strTarget }, null);
                    return null;
                }
                ArrayList<PGPPublicKey> alPubKeys = new ArrayList<PGPPublicKey>();
                // Every user id of every receiver adds one key, so a file for two receivers with
                // two ids each is encrypted to four keys.
                for (int j = 0; j < encOpts.size(); j++)
                {
                    EncryptOptions eno = encOpts.get(j);
                    String straPubKeyUserIDs[] = eno.getPGPPublicKeyUserIDs();
                    int keyIndex = 0;
                    while (keyIndex < straPubKeyUserIDs.length)
                    {
                        PGPPublicKey pubKey = null;
                        try
                        {
                            pubKey = pgpUtil.getEncryptionPublicKey(eno.getPGPPublicKeyRing(), straPubKeyUserIDs[keyIndex]);
                            alPubKeys.add(pubKey);
                        }
                        catch (PGPException pgpe)
                        {
                            logger.l7dlog(Level.ERROR, "send_file_pgp_error_getting_key_from_keyring", new Object[] { straPubKeyUserIDs[keyIndex], pgpe }, null);
                            return null;
                        }
                        if (pubKey == null)
                        {
                            logger.l7dlog(Level.ERROR, "send_file_pgp_error_getting_key_from_keyring", new Object[] { straPubKeyUserIDs[keyIndex], null }, null);
                            return null;
                        }
                        // getBitStrength gives the key size in bits. For example, a 1024-bit key
                        // against a minimum of 2048 makes the method return null.
                        int iPubKeySize = pubKey.getBitStrength();
                        if (iPubKeySize < eno.getPGPMinCertSize())
                        {
                            Exception e = new Exception("Public key smaller than required");
                            logger.l7dlog(Level.ERROR, "public_key_smaller_then_minimum_threshold", new Object[] { e }, e);
                            return null;
                        }
                        try
                        {
                            boolean bValid = pgpUtil.checkValidity(pubKey);
                            if (!bValid)
                            {
                                logger.l7dlog(Level.ERROR, "send_file_pgp_invalid_public_key", new Object[0], null);
                                return null;
                            }
                        }
                        catch (PGPException pgpe)
                        {
                            logger.l7dlog(Level.ERROR, "send_file_pgp_invalid_public_key", new Object[] { pgpe }, pgpe);
                            return null;
                        }
                        keyIndex++;
                    }
                }

                // Signing, encryption and compression settings all come from the first receiver.
                // For distribution lists, validDLEncryptOptions checked only that the encryption
                // algorithms agree.
                EncryptOptions eno = encOpts.get(0);
                if (eno.getPGPSign())
                {
                    if (eno.getPGPSecretKeyRing() != null)
                        try
                        {
                            ENC_ALG encAlg = eno.getPGPEncAlg();
                            COMP_ALG compAlg = eno.getPGPCompAlg();
                            PGPSecretKeyRingCollection secKeyRing = eno.getPGPSecretKeyRing();
                            String strSecKeyUserID = eno.getPGPSecKeyUserID();
                            HASH_ALG hashAlg = eno.getPGPHashAlg();
                            String strPassword = eno.getPGPPassword();
                            // The password is passed as a char array built from the configured
                            // string.
                            pgpUtil.signAndEncrypt(fisSource, fosTarget, alPubKeys.toArray(new PGPPublicKey[0]), strFilename, encAlg, compAlg, true, true, secKeyRing, strSecKeyUserID, hashAlg, strPassword.toCharArray());
                        }
                        catch (IOException ioe)
                        {
                            logger.l7dlog(Level.ERROR, "encryption_file_io_failure", new Object[] { file.getName(), ioe }, null);
                            return null;
                        }
                        catch (PGPSigningException pgpse)
                        {
                            logger.l7dlog(Level.ERROR, "send_file_pgp_error_signing", new Object[] { file.getName(), pgpse }, null);
                            return null;
                        }
                        catch (ConfigurationException ce)
                        {
                            logger.l7dlog(Level.ERROR, "encryption_config_error", new Object[] { file.getName(), ce }, null);
                            return null;
                        }
                        catch (PGPException pgpe)
                        {
                            logger.l7dlog(Level.ERROR, "encryption_config_error", new Object[] { file.getName(), pgpe }, null);
                            return null;
                        }
                    else
                        logger.l7dlog(Level.ERROR, "send_file_pgp_error_loading_secret_keyring", new Object[] { file.getName(), null }, null);
                } else
                {
                    try
                    {
                        pgpUtil.encrypt(fisSource, fosTarget, alPubKeys.toArray(new PGPPublicKey[0]), strFilename, eno.getPGPEncAlg(), eno.getPGPCompAlg(), true, true);
                    }
                    catch (IOException ioe)
                    {
                        logger.l7dlog(Level.ERROR, "encryption_file_io_failure", new Object[] { file.getName(), ioe }, null);
                        return null;
                    }
                    catch (PGPSigningException pgpse)
                    {
                        logger.l7dlog(Level.ERROR, "send_file_pgp_error_signing", new Object[] { file.getName(), pgpse }, null);
                        return null;
                    }
                    catch (ConfigurationException ce)
                    {
                        logger.l7dlog(Level.ERROR, "encryption_config_error", new Object[] { file.getName(), ce }, null);
                        return null;
                    }
                    catch (PGPException pgpe)
                    {
                        logger.l7dlog(Level.ERROR, "encryption_config_error", new Object[] { file.getName(), pgpe }, null);
                        return null;
                    }
                }
                // The MD5 of the encrypted output is stored in the state file, and doSend later
                // reads it back for the upload header.
                if (fileEncWork.exists() && fileEncWork.length() > 0L)
                {
                    logger.l7dlog(Level.DEBUG, "start_md5_pgp_encrypted_file", new Object[] { file.getName() }, null);
                    strMD5 = genMD5(fileEncWork, fileEncWork.length());
                    logger.l7dlog(Level.DEBUG, "end_md5_pgp_encrypted_file", new Object[] { file.getName(), strMD5 }, null);
                    writeStateFile(fileState, file, "encryption.complete", strMD5, eno.getCryptoType(), strBroadcastGuid);
                    return fileEncWork;
                }
                return null;
            }
            finally
            {
                if (fisSource != null)
                    try
                    {
                        fisSource.close();
                    }
                    catch (IOException ioe) { }
                if (fosTarget != null)
                    try
                    {
                        fosTarget.close();
                    }
                    catch (IOException ioe) { }
            }
        } else
        {
            return file;
        }
    }

    /**
     * Loads the public keyring into the options if it is not cached yet, and the secret keyring
     * only when signing is on and it is not cached. A missing path, a missing file or a load
     * failure is logged as fatal and throws Bailout, which ends the whole run. Loaded keyrings
     * stay in the options, so later files skip this work.
     */
    protected void initKeyRings(EncryptOptions eno, String strTarget, HSPGPUtil pgpUtil)
    {
        if (eno.getPGPPublicKeyRing() == null)
        {
            String strPubKeyRingFileName = eno.getPGPublicKeyRingName();
            if (strPubKeyRingFileName == null)
            {
                logger.l7dlog(Level.FATAL, "send_file_pgp_expected_public_keyring_not_found", new Object[] { strPubKeyRingFileName }, null);
                throw new Bailout();
            }
            File filePubKeyRing = new File(strPubKeyRingFileName);
            if (!filePubKeyRing.exists())
            {
                logger.l7dlog(Level.FATAL, "send_file_pgp_expected_public_keyring_not_found", new Object[] { strPubKeyRingFileName }, null);
                throw new Bailout();
            }
            FileInputStream fisPubKey = null;
            try
            {
                fisPubKey = new FileInputStream(filePubKeyRing);
                PGPPublicKeyRingCollection pubKeyRing = pgpUtil.getPublicKeyCollection(fisPubKey);
                eno.setPGPPublicKeyRing(pubKeyRing);
            }
            catch (Exception e)
            {
                logger.l7dlog(Level.FATAL, "send_file_pgp_error_loading_public_keyring", new Object[] { filePubKeyRing.getName(), e }, null);
                throw new Bailout();
            }
            finally
            {
                if (fisPubKey != null)
                    try
                    {
                        fisPubKey.close();
                    }
                    catch (IOException e) { }
            }
        }
        if (eno.getPGPSecretKeyRing() == null && eno.getPGPSign())
        {
            String strSecKeyRingFileName = eno.getPGPSecretKeyRingName();
            if (strSecKeyRingFileName == null)
            {
                logger.l7dlog(Level.FATAL, "send_file_pgp_expected_secret_keyring_not_found", new Object[] { strSecKeyRingFileName }, null);
                throw new Bailout();
            }
            File fileSecKeyRing = new File(strSecKeyRingFileName);
            if (!fileSecKeyRing.exists())
            {
                logger.l7dlog(Level.FATAL, "send_file_pgp_expected_secret_keyring_not_found", new Object[] { strSecKeyRingFileName }, null);
                throw new Bailout();
            }
            FileInputStream fisSecKey = null;
            try
            {
                fisSecKey = new FileInputStream(fileSecKeyRing);
                PGPSecretKeyRingCollection secKeyRing = pgpUtil.getSecretKeyCollection(fisSecKey);
                eno.setPGPSecretKeyRing(secKeyRing);
            }
            catch (Exception e)
            {
                logger.l7dlog(Level.FATAL, "send_file_pgp_error_loading_secret_keyring", new Object[] { strSecKeyRingFileName, e }, null);
                throw new Bailout();
            }
            finally
            {
                if (fisSecKey != null)
                    try
                    {
                        fisSecKey.close();
                    }
                    catch (IOException e) { }
            }
        }
    }

    // Encrypted work files are kept in a "temp" subdirectory next to the original
    protected boolean isEncrypted(File file)
    {
        // Only the parent directory's name is checked, so any file directly inside a directory
        // named temp counts as encrypted.
        if (file.getParentFile().getName().equals("temp"))
            return true;
        else
            return false;
    }

    /**
     * Returns the PKCS7 algorithm configured for the target, or "3DES" when none is set. The
     * target must have options under "send_encrypt_<target>", because they are dereferenced
     * without a check.
     */
    protected String getEncAlg(String strTarget)
    {
        String strKey = "send_encrypt_" + strTarget;
        EncryptOptions eno = (EncryptOptions) hmCrypto.get(strKey.toLowerCase());
        String strEncAlg = eno.getPKCS7Algorithm();
        if (strEncAlg == null)
            strEncAlg = "3DES";
        return strEncAlg;
    }

    /**
     * Reuses an encrypted work file from an earlier attempt. If the state file says
     * encryption.complete and the work file still exists, that file is returned so it is not
     * encrypted again. If the work file is gone, the status is reset to send.started so encryption
     * runs again. Any exception, such as a missing status key, is swallowed and the original file
     * is returned.
     */
    protected File getPreviouslyEncryptedVersionIfExists(File fileState, File file, String strMD5, String strBroadcastGuid)
    {
        File fileRet = file;
        try
        {
            Properties props = loadPropertiesFromStateFile(fileState);
            String strStatus = props.getProperty("status");
            if (strStatus.equalsIgnoreCase("encryption.complete"))
            {
                CryptoService cs = new CryptoService();
                File fileEncrypted = cs.calcCryptoWorkFile(file, "temp");
                if (fileEncrypted.exists())
                {
                    fileRet = fileEncrypted;
                } else
                {
                    strStatus = "send.started";
                    writeStateFile(fileState, file, strStatus, strMD5, "No Crypto", strBroadcastGuid);
                }
            }
        }
        catch (Exception e) { }
        return fileRet;
    }

    /**
     * Instead of sending directly, fires the PCSendJob job in the PCJobs group through
     * SchedulerUtil, built from the Quartz properties in the configuration. process calls this
     * when a service is running and the request did not come from the service.
     */
    public void triggerSend() throws SchedulerException
    {
        logger.l7dlog(Level.INFO, "scheduler_trigger_job", new Object[] { "PCJobs", "PCSendJob" }, null);
        Properties props = getQuartzPropertiesFromConfig();
        SchedulerUtil schedUtil = new SchedulerUtil(props);
        schedUtil.triggerJob("PCJobs", "PCSendJob");
    }

    /**
     * Command-line entry point: parses the arguments and runs a send in command-line mode.
     */
    public static void main(String args[])
    {
        Send app = new Send(args, null);
        app.process(PROC_FROM_CMD);
    }

    /**
     * Arguments left after parseArguments: process removes the first as the trader name, and the
     * rest become file-name patterns.
     */
    protected List remains;

    /**
     * Builds filenameAlphabet from ". -_", then the digits 0 to 9, the letters A to Z and the
     * letters a to z, giving 4 + 10 + 26 + 26 = 66 characters.
     */
    static 
    {
        String alphabet = ". -_";
        char c = '0';
        do
        {
            if (c > '9')
                break;
            alphabet = alphabet + c;
            c = (char)(c + 1);
        } while (true);
        c = 'A';
        do
        {
            if (c > 'Z')
                break;
            alphabet = alphabet + c;
            c = (char)(c + 1);
        } while (true);
        for (c = 'a'; c <= 'z'; c = (char)(c + 1))
            alphabet = alphabet + c;

        filenameAlphabet = alphabet;
    }

    /**
     * GUI constructor: it does the same setup as the other constructor, then stores the shared
     * components so sendFile can report upload progress to them.
     */
    public Send(SendProgressShellSharedComponents sharedComponents, String args[], Logger argLogger)
    {
        this(args, argLogger);
        m_sharedComponents = sharedComponents;
    }

    /**
     * With a logger argument only the class logger is set up; without one the root loggers are.
     * The argument list is parsed here, and what parseArguments leaves unconsumed is kept in
     * remains for process.
     */
    public Send(String args[], Logger argLogger)
    {
        m_sharedComponents = null;
        if (argLogger != null)
            initClassLogger(getClass());
        else
            initRootLoggers();
        logger.l7dlog(Level.INFO, "operation_send", new Object[0], null);
        remains = parseArguments(args);
    }

    /**
     * Runs one invocation. It takes the trader name from remains, checks password expiry when the
     * configuration file is encrypted, and prepares the pattern matcher. It then either triggers
     * the scheduled job, when a service is running and the call is not from that service, or sends
     * directly. Bailout is rethrown only for GUI callers and ends the run quietly otherwise.
     * ThreadDeath is rethrown, and other throwables are logged as fatal, with a stack trace only
     * when both debug and verbose are set. sendEmail runs in every case.
     */
    public void process(int iProcessMode)
    {
        int iRet = 0;
        String trader = null;
        try
        {
            // With no arguments left, the exception is ignored and trader stays null, which sends
            // to every receiver.
            trader = (String) remains.get(0);
            remains.remove(0);
        }
        catch (Exception e) { }
        try
        {
            if (configFileEncrypted)
                checkINIFilePasswordExpiration();
            // Must run before doSend, because checkName relies on the matcher it creates.
            initPatternMatcher();
            if (isRunningAsService() && iProcessMode != PROC_FROM_SVC)
                triggerSend();
            else
            {
                // DBInit is constructed only on the direct-send path, not when the job is
                // triggered.
                new DBInit();
                doSend(trader, remains);
            }
        }
        catch (SchedulerException se)
        {
            logger.l7dlog(Level.FATAL, "trigger_send_manual_exception", new Object[] { se }, se);
            return;
        }
        catch (Bailout e)
        {
            if (iProcessMode == PROC_FROM_GUI)
                throw e;
            iRet = 1;
            return;
        }
        catch (ThreadDeath e)
        {
            iRet = 1;
            // ThreadDeath is rethrown so that a stopped thread still terminates, following the
            // usual Java convention.
            throw e;
        }
        catch (Throwable e)
        {
            iRet = 1;
            if (debug && verbose)
            {
                logger.l7dlog(Level.FATAL, "unknown_exception", new Object[] { e }, e);
                return;
            } else
            {
                logger.l7dlog(Level.FATAL, "unknown_exception", new Object[] { e }, null);
                return;
            }
        }
        finally
        {
            // Runs after every outcome, including the early returns and rethrows above.
            sendEmail();
        }
    }
}

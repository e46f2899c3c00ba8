/*
 * Supplies the shared configuration, logging, SOAP transport and file bookkeeping that concrete
 * clients extend to exchange files with a hub. Settings come from defaultConfig, then command-line
 * options, then a properties file that may be encrypted behind a marker prefix. Each value passes
 * through processOption, which stores it in config and updates fields, log4j appenders, proxy data
 * and per-partner crypto options, and the Checker table then validates the result. A logger
 * initialiser must run before parseArguments, because processOption and the checkers write through
 * logger. sendSOAP posts envelopes via runMethod, whose client makeHttpClient builds from config,
 * and logged errors feed sendEmail.
 */
package com.galrotia.pcftc;

import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.common.crypto.PKCS7.SymmetricAlgorithmException;
import com.galrotia.common.crypto.SSL.AuthSSLProtocolSocketFactory;
import com.galrotia.common.saxsoap.SOAPCode;
import com.galrotia.common.saxsoap.SOAPEnvelope;
import com.galrotia.common.saxsoap.SOAPFault;
import com.galrotia.common.saxsoap.SOAPParser;
import com.galrotia.common.saxsoap.SOAPRegistry;
import com.galrotia.common.saxsoap.SOAPSerializer;
import com.galrotia.pcftc.cryptoptions.DecryptOptions;
import com.galrotia.pcftc.cryptoptions.EncryptOptions;
import com.galrotia.pcftc.cryptoptions.Options;
import com.galrotia.pcftc.db.FileHistory;
import com.galrotia.pcftc.db.FileHistoryManager;
import com.galrotia.pcftc.gui.util.MessageLocalizer;
import com.galrotia.pcftc.soap.DistributionList;
import com.galrotia.pcftc.soap.EntryStatus;
import com.galrotia.pcftc.soap.FileStatus;
import com.galrotia.pcftc.soap.GetFileStatus;
import com.galrotia.pcftc.soap.GetOutboxFileStatus;
import com.galrotia.pcftc.soap.ListEntries;
import com.galrotia.pcftc.soap.ListEntriesStatus;
import com.galrotia.pcftc.soap.ListFiles;
import com.galrotia.pcftc.soap.ListTraders;
import com.galrotia.pcftc.soap.RemoteFile;
import com.galrotia.pcftc.soap.RemoteFileList;
import com.galrotia.pcftc.soap.TraderList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MethodRetryHandler;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Nothing in this class starts a run by itself; subclasses drive the calls and may override the
 * progress, output and GUI hooks near the end.
 */
abstract public class PCFTC {

    /**
     * Default for the timeout.factor setting, in seconds allowed per payload byte; makeHttpClient
     * multiplies it by the payload size, so 100,000,000 bytes gives about 20 seconds, which is
     * below the 60-second socket timeout that then wins.
     */
    protected static final String TIMEOUT_FACTOR         = "0.0000002";
    /**
     * Name of the subdirectory beside a data file that holds its state files; calcStateFile builds
     * paths into it and deleteStateDirectory removes it once it is empty.
     */
    protected static final String WORK_DIR               = "temp";
    /**
     * Properties keys read and written in each state file, plus the name prefix calcStateFile
     * gives every state file.
     */
    protected static final String LOCK_FILE_STATUS_KEY   = "status";
    protected static final String LOCK_FILE_MD5_KEY      = "file.md5";
    protected static final String LOCK_FILE_PREFIX       = "hstate.";
    protected static final int    PROC_FROM_CMD          = 0;
    protected static final int    PROC_FROM_SVC          = 1;
    
    public static final int    PROC_FROM_GUI          = 2;

    /**
     * Encryption and decryption options per trading partner, keyed on the
     * lowercased config key prefix followed by the partner name.
     */
    protected HashMap<String, Options> hmCrypto = new HashMap<String, Options>();
    
    /**
     * Key prefixes that route a property to the per-partner EncryptOptions or DecryptOptions in
     * hmCrypto; parseArguments also exempts keys starting with them from the unknown-key check,
     * since their names are open-ended.
     */
    protected static final String ENCRYPT_INIT_KEY         = "send_encrypt_";
    protected static final String DECRYPT_INIT_KEY         = "receive_decrypt_";
    protected static final String PKCS7_CONFIG = "pkcs7_";
    protected static final String PGP_CONFIG = "pgp_";
    /**
     * Marker that an encrypted configuration file starts with; isConfigFileEncrypted compares the
     * file's first bytes to it, and parseArguments skips that many bytes before decrypting the
     * rest.
     */
    public static final String ENCRYPTED_CONFIG_PREFIX = "ZZZ.";
    /**
     * Relative path of a marker file whose mere existence in the working directory makes
     * isRunningAsService return true.
     */
    protected static final String TMP_FILE_SERVICE  = "./PCSvcRun.tmp";
    
    protected static final String MANIFEST_FILE_EXTENSION = ".mfs";

    /**
     * When false, processOption ignores send_encrypt_ keys, so no encryption options are built;
     * receive_decrypt_ keys are processed regardless. Set through the two-argument parseArguments.
     */
    protected boolean bLoadCrypto = true; 
    /**
     * When true, runMethod throws Bailout when no HTTP response arrives instead of returning -1.
     */
    protected boolean bStrictExceptionMode = false;
    public Locale locale;
    public ResourceBundle messages;

    protected MessageLocalizer m_messageLocalizer = new MessageLocalizer();
    /**
     * Null until initRootLoggers or initClassLogger runs; almost every method logs through it, so
     * one of those must be called first.
     */
    public L7dLogger logger = null;
    public WriterAppender reportApp = null;
    /**
     * Receives only the level names of ERROR and worse events, each followed by a space, from the
     * report appender; sendEmail scans these to pick the level shown in the subject.
     */
    public StringWriter reportLog = new StringWriter();
    /**
     * Receives every INFO or worse event in full timestamped form and becomes the body of report
     * mails.
     */
    public StringWriter emailLog = new StringWriter();

    /**
     * Namespace under which the static block registers every SOAP element type, bound to the
     * prefix fta.
     */
    public static String FTA_URI = "http://xml.partnerhub.example/FTA";
    
    protected static final String FTA_BROADCAST_BUSINESS = "ftaBroadcast";
    protected static final String HUB_PROCESS_ID = "X-Hub-Process-Id";
    protected static final String HUB_CHILD_PROCESS_IDS = "X-Hub-Child-Process-Ids";

    static {

        // route commons-logging through our Log4J adapter
        System.setProperty("org.apache.commons.logging.Log",
                           "com.galrotia.pcftc.Log4JLogger");

        // Binds each hub element name in this namespace to its class in the default registry, so
        // SOAPParser can build these objects from replies and SOAPSerializer can name them in
        // requests; this runs once when the class loads, before any instance exists.
        SOAPRegistry reg = SOAPRegistry.getDefaultRegistry();
        reg.registerPrefix(PCFTC.FTA_URI, "fta");
        reg.register(ListTraders.class, PCFTC.FTA_URI, "ListTraders");
        reg.register(TraderList.class, PCFTC.FTA_URI, "TraderList");
        // Trader elements are read and written as plain String values rather than a dedicated
        // class.
        reg.register(String.class, PCFTC.FTA_URI, "Trader");
        reg.register(GetOutboxFileStatus.class, PCFTC.FTA_URI, "GetOutboxFileStatus");
        reg.register(GetFileStatus.class, PCFTC.FTA_URI, "GetFileStatus");
        reg.register(FileStatus.class, PCFTC.FTA_URI, "FileStatus");
        reg.register(ListFiles.class, PCFTC.FTA_URI, "ListFiles");
        reg.register(RemoteFileList.class, PCFTC.FTA_URI, "RemoteFileList");
        reg.register(RemoteFile.class, PCFTC.FTA_URI, "RemoteFile");
        reg.register(DistributionList.class, PCFTC.FTA_URI, "DistributionList");
        reg.register(ListEntries.class, PCFTC.FTA_URI, "ListEntries");
        reg.register(com.galrotia.pcftc.soap.Entry.class, PCFTC.FTA_URI, "Entry");
        reg.register(ListEntriesStatus.class, PCFTC.FTA_URI, "ListEntriesStatus");
        reg.register(EntryStatus.class, PCFTC.FTA_URI, "EntryStatus");
    }

    /**
     * Picks the JVM default locale and its PCFTC message bundle, then fills defaultConfig and
     * necessaryConfig; logging is not set up here, so callers still need one of the logger
     * initialisers before parsing arguments.
     */
    public PCFTC() {
        locale = Locale.getDefault();
        messages = ResourceBundle.getBundle("PCFTC", locale);

        initDefaultConfig();
        initRequiredConfig();
    }

    /**
     * Attaches the email and report writers to the root logger config and points logger at the
     * root logger.
     */
    protected synchronized void initRootLoggers() {
        // log to email and report appenders first, and keep string logs
        // for later error reporting
        LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig rootLoggerConfig = config.getRootLogger();
        rootLoggerConfig.setLevel(Level.INFO);
        // Replace the appenders of an earlier run in this JVM, which would still hold its writers.
        rootLoggerConfig.removeAppender("email");
        rootLoggerConfig.removeAppender("report");
        
        // Email appender: INFO and above, with timestamp, level, short logger name and message,
        // written into emailLog.
        WriterAppender emailAppender = WriterAppender.createAppender(
                PatternLayout.newBuilder()
                .withPattern("[%d{yyyy-MM-dd HH:mm:ss.SSS}] %-5p [%c{1}] %m%n")
                .build(),
                null,
                emailLog,
                "email",
                false,
                false);
        emailAppender.start();
        rootLoggerConfig.addAppender(emailAppender, Level.INFO, null);
        
        // Report appender: ERROR and above, written as the level name plus a space, so after two
        // errors and one fatal event reportLog reads ERROR ERROR FATAL with a trailing space.
        WriterAppender reportAppender = WriterAppender.createAppender(
                PatternLayout.newBuilder().withPattern("%p ").build(),
                null,
                reportLog,
                "report",
                false,
                false);
        reportAppender.start();
        rootLoggerConfig.addAppender(reportAppender, Level.ERROR, null);
        
        // Pushes the changed LoggerConfig to the live loggers; without it the new appenders and
        // the level would not take effect.
        ctx.updateLoggers();
        
        // Wraps the root logger together with the current message bundle; processOption swaps the
        // bundle when the locale option changes.
        logger = new L7dLogger(LogManager.getRootLogger());
        logger.setResourceBundle(messages);
    }
    
    /**
     * Does the same work as initRootLoggers on the logger config for the given class instead of
     * the root. log4j's getLoggerConfig returns the nearest configured ancestor, or the root if
     * none matches, so the appenders land on that config.
     */
    protected synchronized void initClassLogger(Class claz) {
        // log to email and report appenders first, and keep string logs
        // for later error reporting
        LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        
        // Fresh writers drop whatever an earlier run wrote, so the next report and mail cover only
        // this run; the appenders below are bound to these new instances.
        emailLog = new StringWriter();
        reportLog = new StringWriter();
        
        LoggerConfig classLoggerConfig = config.getLoggerConfig(claz.getName());
        classLoggerConfig.removeAppender("email");
        classLoggerConfig.removeAppender("report");
        
        WriterAppender emailAppender = WriterAppender.createAppender(
                PatternLayout.newBuilder()
                .withPattern("[%d{yyyy-MM-dd HH:mm:ss.SSS}] %-5p [%c{1}] %m%n")
                .build(),
                null,
                emailLog,
                "email",
                false,
                false);
        emailAppender.start();
        classLoggerConfig.addAppender(emailAppender, Level.INFO, null);
        
        WriterAppender reportAppender = WriterAppender.createAppender(
                PatternLayout.newBuilder().withPattern("%p ").build(),
                null,
                reportLog,
                "report",
                false,
                false);
        reportAppender.start();
        classLoggerConfig.addAppender(reportAppender, Level.ERROR, null);
        
        ctx.updateLoggers();
        
        // From here on processOption adjusts the config found under this class's name rather than
        // the root, since it looks the config up by logger's name.
        logger = new L7dLogger(LogManager.getLogger(claz.getName()));
        logger.setResourceBundle(messages);
    }

    /*
     * Here are variables converted from command-line parameters or the
     * configuration file.
     */

    public boolean debug;
    public boolean verbose;
    /**
     * Replaced from max_retries by processOption; a non-numeric value is logged and leaves the
     * previous number in place.
     */
    public int maxRetries = 5;
    /**
     * Held in milliseconds though configured in seconds: processOption multiplies socket_timeout
     * by 1000, so the default 60 becomes 60000. makeHttpClient uses it for connect and pool
     * timeouts and as the floor for the read timeout.
     */
    public int socketTimeout = 60000; // milliseconds
    public SSLSocketFactory sslFactory;
    public InetAddress proxyAddress;
    /**
     * Stays -1 until a client_proxy value in host:port form sets it.
     */
    public int proxyPort = -1;
    /**
     * toHub through dlManifests are all set together from data_directory and stay null until that
     * option is processed.
     */
    public File toHub;
    public File archive;
    public File fromHub;
    public File dlToHub;
    public File dlArchive;
    public File dlManifests;
    /**
     * Set by parseArguments after it inspects the configuration file's first bytes.
     */
    public boolean configFileEncrypted = false;

    /**
     * We subclass a Map in order to exclude any value of a key that's a string
     * from having leading or trailing whitespace.
     */

    public Map config = new HashMap() {
        // Trimming happens on every read, so a stored value keeps its whitespace while get returns
        // it trimmed, e.g. "  a " comes back as "a"; non-String values such as Booleans are
        // returned as stored.
        @Override
        public Object get(Object obj) {
            Object o = super.get(obj);
            if (o != null && o instanceof String) {
                return ((String)o).trim();
            } else {
                return o;
            }
        }
    };

    /*
     * This is a description of the command-line parameters that we'll
     * allow. We represent each parameter by a name and value pair in a Map.
     * Below we init that Map with names keyed to default parameter values.
     */
    public Map<String,Object> defaultConfig = new HashMap<String,Object>();

    /**
     * The type of each default matters to parseArguments: a Boolean marks a flag that takes no
     * argument and can be negated with a no prefix, while a String or null default expects the
     * next argument. Null defaults are skipped by processConfig, so those keys stay absent from
     * config until set.
     */
    protected void initDefaultConfig() {
        defaultConfig.put("debug", Boolean.FALSE);
        defaultConfig.put("httpdebug", Boolean.FALSE);
        defaultConfig.put("verbose", Boolean.FALSE);
        defaultConfig.put("silent", Boolean.FALSE);
        defaultConfig.put("config", "PCFTC.ini");
        defaultConfig.put("data_directory", null);
        
        // smtp_server is the mail server used for sending mail messages
        // to the admin
        defaultConfig.put("smtp_server", null);
        
        // smtp_login is the user name for the mail server
        defaultConfig.put("smtp_login", null);
        
        // smtp_password is the password for the mail server
        defaultConfig.put("smtp_password", null);

        // reporting_level sets the threshold of the report appender; CheckLevel accepts only names
        // log4j knows, plus SUCCESS.
        defaultConfig.put("reporting_level", "ERROR");
        defaultConfig.put("reporting_address", null);
        defaultConfig.put("reporting_from", "PartnerConnect");
        defaultConfig.put("report_service_change", "false");
        defaultConfig.put("log_directory", null);
        defaultConfig.put("client_login", null);
        defaultConfig.put("client_password", null);
        defaultConfig.put("client_url", "http://localhost:9000/fta/");
        defaultConfig.put("client_proxy", null);
        defaultConfig.put("proxy_login", null);
        defaultConfig.put("proxy_password", null);
        defaultConfig.put("proxy_authhost", null);
        defaultConfig.put("proxy_authdomain", null);
        // Both are strings parsed by processOption; socket_timeout is in seconds and becomes
        // milliseconds there.
        defaultConfig.put("max_retries", "5");
        defaultConfig.put("locale", null);
        defaultConfig.put("socket_timeout", "60"); // seconds

        /*
         * The keystore file name, format, password, and alias used for
         * client authentication over SSL.
         */
        defaultConfig.put("client_auth_keystore_file", null);
        defaultConfig.put("client_auth_keystore_format", null);
        defaultConfig.put("client_auth_keystore_password", null);
        defaultConfig.put("client_auth_keystore_alias", null);

        // password is used for decrypting an encrypted ini file
        defaultConfig.put("password", null);
        // Boolean flag defaults like this one become command-line switches, e.g.
        // -add_dirs_only_config to set and -noadd_dirs_only_config to clear.
        defaultConfig.put("add_dirs_only_config", Boolean.FALSE);

        defaultConfig.put("shutdown", Boolean.FALSE);
        
        /*
         * Properties for the Quartz scheduler.
         */
        defaultConfig.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        defaultConfig.put("org.quartz.threadPool.threadCount", "3");
        defaultConfig.put("org.quartz.threadPool.threadPriority", "4");
        defaultConfig.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        defaultConfig.put("org.quartz.plugin.jobHistory.class", "org.quartz.plugins.history.LoggingJobHistoryPlugin");
        defaultConfig.put("org.quartz.plugin.triggHistory.class", "org.quartz.plugins.history.LoggingTriggerHistoryPlugin");
        defaultConfig.put("org.quartz.scheduler.instanceName", "PCQSched");
        defaultConfig.put("org.quartz.scheduler.instanceId", "AUTO");
        defaultConfig.put("org.quartz.scheduler.rmi.registryHost", "localhost");
        defaultConfig.put("org.quartz.scheduler.rmi.registryPort", "2099");
        // As a Boolean default, this key becomes a command-line flag rather than an option that
        // takes an argument.
        defaultConfig.put("org.quartz.scheduler.rmi.export", Boolean.TRUE);
        defaultConfig.put("org.quartz.scheduler.rmi.createRegistry", "always");
        
        /*
         * Scheduler intervals.
         */
        // time interval for sending files
        defaultConfig.put("time.interval.send", "15");
        
        // time interval for receiving files
        defaultConfig.put("time.interval.receive", "15");
        
        // time interval for configuration
        defaultConfig.put("time.interval.configure", "720");
        
        // gui initialized
        defaultConfig.put("gui.initialized", Boolean.FALSE);
        defaultConfig.put("gui.tray_icon", Boolean.TRUE);
        defaultConfig.put("gui.minimize_to_tray", Boolean.TRUE);
        
        // timeout factor, in seconds per payload byte, used to determine how
        // much time to allow for a file transfer
        defaultConfig.put("timeout.factor", TIMEOUT_FACTOR);
        
        /*
         * This gives the date of the expiration of the password entered for encrypting the ini file
         * if the ini file is encrypted.
         */
        defaultConfig.put("expirationDate4Password", null);
        
        /*
        * Workspace connection settings.
        */
       defaultConfig.put("workspace_url_root", null);
       defaultConfig.put("workspace_login", null);
       defaultConfig.put("workspace_password", null);
       defaultConfig.put("workspace_domain", null);
    }    


    // HTTPS protocol with client-certificate authentication, set by makeSSLSocketFactory
    public Protocol myHTTPS = null;
    
    /**
     * Try to find out how much disk space is available on the device that
     * contains the given File. If we succeed, return the number of bytes of
     * available space. If we fail, return Long.MAX_VALUE
     */
    public long getSpaceAvailable(File path) {
        // Asks the operating system through an external command and parses its text output; any
        // failure ends in Long.MAX_VALUE so callers treat the disk as unlimited rather than
        // stopping.
        try {
            // A backslash separator is taken to mean Windows, which uses dir; any other platform
            // uses df -k.
            if (File.separatorChar == '\\') {
                logger.l7dlog(Level.DEBUG, "disk_space_attempt", new Object[] {
                    "cmd /c dir"
                }, null);

                Process proc = Runtime.getRuntime().exec(new String[] {
                        "cmd", "/c", "dir", path.toString()
                });
                InputStream in = proc.getInputStream();
                long size = 0;
                int pos = 0;
                // The phrase that must directly follow the free-space number in the dir output.
                char match[] = " bytes free".toCharArray();
                int ch;

                // Scans the output one character at a time: digits build a number, commas are
                // skipped as thousands separators, and matching characters advance through the
                // phrase. For 12,345 bytes free the digits give 12345 and the phrase then
                // completes; any other character resets both the number and the match.
                for (ch = in.read(); ch >= 0; ch = in.read()) {
                    if (ch >= '0' && ch <= '9') {
                        size = size * 10 + (ch - '0');
                        // A new digit restarts the phrase match, so a number is accepted only when
                        // the phrase follows it directly.
                        pos = 0;
                    } else if (ch == ',') {
                        continue;
                    } else if (ch == match[pos]) {
                        pos++;

                        // The whole phrase has matched, so size holds the number that preceded it.
                        if (pos >= match.length) {
                            in.close();
                            logger.l7dlog(Level.INFO, "disk_space_result",
                                          new Object[] {
                                new Long(size)
                            }, null);
                            return size;
                        }
                    } else {
                        size = 0;
                        pos = 0;
                    }
                }
            } else {
                logger.l7dlog(Level.DEBUG, "disk_space_attempt", new Object[] {
                    "df -k"
                }, null);

                Process proc = Runtime.getRuntime().exec(new String[] {
                        "df", "-k", path.toString()
                });
                InputStream is = proc.getInputStream();
                Reader ir = new InputStreamReader(is);
                BufferedReader in = new BufferedReader(ir);

                for (String line = in.readLine(); line != null;
                        line = in.readLine()) {
                    // df lists the device on a line starting with a slash; its fields are device,
                    // total, used and available, counted in 1K blocks because of -k.
                    if (line.startsWith("/")) {
                        StringTokenizer tok = new StringTokenizer(line, " \t");
                        // Skips the device name.
                        tok.nextToken();

                        String total = tok.nextToken();

                        while ("".equals(total)) {
                            total = tok.nextToken();
                        }

                        String used = tok.nextToken();

                        while ("".equals(used)) {
                            used = tok.nextToken();
                        }

                        String available = tok.nextToken();

                        while ("".equals(available)) {
                            available = tok.nextToken();
                        }

                        // Converts 1K blocks to bytes: 600 available blocks give 614400.
                        long size = Long.parseLong(available) * 1024;
                        logger.l7dlog(Level.INFO, "disk_space_result",
                                      new Object[] {
                            new Long(size)
                        }, null);
                        return size;
                    }
                }
            }
        } catch (Exception e) {
            logger.l7dlog(Level.ERROR, "disk_space_exception", new Object[] {
                e
            }, null);
            // Any exception, such as a command that cannot start or a df line with too few fields,
            // is logged and reported as unlimited space.
            return Long.MAX_VALUE;
        }

        logger.l7dlog(Level.WARN, "disk_space_failure", new Object[] {},
                      null);
        // Reached when the output never contains a recognisable line.
        return Long.MAX_VALUE;
    }

    // Given the name and value of a property, make sure the value
    // is valid.

    abstract class Checker {
        /**
         * Returns whether the value is acceptable and logs its own error when it is not, so
         * validateConfig only collects the results.
         */
        public abstract boolean checkValue(String name, String value);
    }

    /**
     * Rejects only a missing value; the checkers that extend it run this test first and stop if it
     * fails.
     */
    class CheckNull extends Checker {
        public boolean checkValue(String name, String value) {
            if (value == null) {
                logger.l7dlog(Level.ERROR, "config_necessary",
                              new Object[] {
                    name
                }, null);
                return false;
            }

            return true;
        }
    }

    /**
     * Accepts null, true or false in any letter case, so an unset flag passes.
     */
    class CheckBoolean extends Checker {
        public boolean checkValue(String name, String value) {
            if (value == null || value.equalsIgnoreCase("true")
                    || value.equalsIgnoreCase("false")) {
                return true;
            }

            logger.l7dlog(Level.ERROR, "config_not_boolean", new Object[] {
                name, value
            }, null);
            return false;
        }
    }

    /**
     * Maps the value to a log4j level, falling back to ALL for unknown names, and accepts it only
     * if the level's name equals the input. For warn this gives WARN and passes; for loud it gives
     * ALL, whose name differs, so it fails. SUCCESS passes by name alone.
     */
    class CheckLevel extends CheckNull {
        public boolean checkValue(String name, String value) {
            if (!super.checkValue(name, value)) {
                return false;
            }

            Level level = Level.toLevel(value, Level.ALL);
            // cheat a little for our custom extensions to the log levels
            if(!"SUCCESS".equalsIgnoreCase(value) && !level.toString().equalsIgnoreCase(value) ) {
                logger.l7dlog(Level.ERROR, "config_not_level", new Object[] {
                    name, value
                }, null);
                return false;
            }

            return true;
        }
    }

    /**
     * Accepts an existing directory, or a missing path when lenient is set.
     */
    class CheckDirectory extends CheckNull {
        public boolean checkValue(String name, String value) {
            if (!super.checkValue(name, value)) {
                return false;
            }

            try {
                File file = new File(value);

                // An existing plain file fails even in lenient mode.
                if (file.exists() && !file.isDirectory()) {
                    logger.l7dlog(Level.ERROR, "config_not_directory",
                                  new Object[] {
                        name, value
                    }, null);
                    return false;
                }

                if (!file.exists() && !lenient) {
                    logger.l7dlog(Level.ERROR, "config_directory_missing", new Object[] {
                        name, value
                    }, null);
                    return false;
                }

                return true;
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "config_not_directory",
                              new Object[] {
                    name, value
                }, null);
                return false;
            }
        }
    }

    class CheckURL extends CheckNull {
        public boolean checkValue(String name, String value) {
            if (!super.checkValue(name, value)) {
                return false;
            }

            try {
                // Only checks that java.net.URL can parse the value; nothing is contacted.
                URL url = new URL(value);
                return true;
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "config_bad_url", new Object[] {
                    name, value, e
                }, null);
                return false;
            }
        }
    }

    class CheckEmail extends CheckNull {
        public boolean checkValue(String name, String value) {
            if (!super.checkValue(name, value)) {
                return false;
            }

            try {
                // Parses a single address with JavaMail; no lookup is done.
                InternetAddress address = new InternetAddress(value);
                return true;
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "config_bad_address",
                              new Object[] {
                    name, value, e
                }, null);
                return false;
            }
        }
    }

    class CheckEmailList extends CheckNull {
        public boolean checkValue(String name, String value) {
            if (!super.checkValue(name, value)) {
                return false;
            }

            try {
                // Parses a comma-separated list in strict mode, so a syntax error in any entry
                // fails the whole value.
                InternetAddress[] address = InternetAddress.parse(value, true);
                return true;
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "config_bad_address",
                              new Object[] {
                    name, value, e
                }, null);
                return false;
            }
        }
    }

    class CheckSMTP extends CheckNull {
        public boolean checkValue(String name, String value) {
            if (!super.checkValue(name, value)) {
                return false;
            }

            try {                
                // Builds a session and an empty message around the host name; nothing connects or
                // sends.
                Properties props = new Properties();
                props.put("mail.smtp.host", value);
                Session session = Session.getDefaultInstance(props, null);
                MimeMessage message = new MimeMessage(session);
                return true;
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "config_bad_smtp",
                              new Object[] {
                    name, value, e
                }, null);
                return false;
            }
        }
    }

    /**
     * Requires a decimal int: 15 passes, while 1.5 or an empty string fails.
     */
    class CheckInteger extends CheckNull {
        public boolean checkValue(String name, String value) {
            if (!super.checkValue(name, value)) {
                return false;
            }

            try {
                Integer.parseInt(value);
                return true;
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "config_bad_integer",
                              new Object[] {
                    name, value, e
                }, null);
                return false;
            }
        }
    }
    
    /**
     * An empty or blank value means no expiry. An expired date is logged as FATAL and fails; a
     * date that expires soon only logs a warning and still passes.
     */
    class CheckPasswordExpiration extends Checker {
        public boolean checkValue(String name, String value) {
            if (value == null || value.trim().length() <= 0) {
                return true;
            }
            
            int expiredCode = PasswordUtil.isPasswordExpired(value);
            if (expiredCode == PasswordUtil.PASSWORD_EXPIRED.intValue()) {
                logger.l7dlog(Level.FATAL, "config_password_expired", new Object[] {
                    name, value
                }, null);
                return false;
            } else if (expiredCode == PasswordUtil.PASSWORD_EXPIRES_SOON.intValue()) {
                logger.l7dlog(Level.WARN, "config_password_expires_soon", new Object[] {
                    name, value
                }, null);
            } else {
                return true;
            }
 
            return true;
        }
    }

    /*
     * associated with each configuration parameter name in defaultConfig,
     * we put a Checker in this Map. The Checker validates the contents of
     * the parameter. In general, I trust the user and won't perform any
     * validation unless more than just null is required.
     */
    public boolean lenient = false;
    /**
     * Maps a config key to its Checker; validateConfig runs each one against config, and keys
     * without an entry are never validated.
     */
    public Map<String,Checker> necessaryConfig = new HashMap<String,Checker>();

    /**
     * Set up the rules for the necessary configuration file entries.
     */
    protected void initRequiredConfig() {
        // Flags, the two directories, the reporting level and sender, the hub login, password and
        // URL, and the three scheduler intervals must all be valid once configuration has loaded.
        necessaryConfig.put("debug", new CheckBoolean());
        necessaryConfig.put("httpdebug", new CheckBoolean());
        necessaryConfig.put("verbose", new CheckBoolean());
        necessaryConfig.put("silent", new CheckBoolean());
        necessaryConfig.put("data_directory", new CheckDirectory());
        necessaryConfig.put("reporting_level", new CheckLevel());
        necessaryConfig.put("reporting_from", new CheckEmail());
        necessaryConfig.put("log_directory", new CheckDirectory());
        necessaryConfig.put("client_login", new CheckNull());
        necessaryConfig.put("client_password", new CheckNull());
        necessaryConfig.put("client_url", new CheckURL());
        necessaryConfig.put("time.interval.send", new CheckInteger());
        necessaryConfig.put("time.interval.receive", new CheckInteger());
        necessaryConfig.put("time.interval.configure", new CheckInteger());
    }

    /**
     * Switches runMethod between returning -1 and throwing Bailout when no response arrives.
     */
    public void setStrictExceptionMode(boolean bVal) {
        bStrictExceptionMode = bVal;
    }

    /**
     * Given the name of an option and its value, install that option. If
     * necessary convert the value from a string to the appropriate datatype.
     */
    public synchronized void processOption(String name, String value) {
        // The log4j configuration is fetched on each call because options such as debug and
        // log_directory change it; the updateLoggers call at the end applies those changes.
        LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        
        LoggerConfig loggerConfig;
        // An empty logger name means initRootLoggers set up logger, so the root config is the one
        // to change.
        if(logger.getName().equals("")) {
            loggerConfig = config.getRootLogger();
        } else {
            loggerConfig = config.getLoggerConfig(logger.getName());
        }

        String showvalue = value;

        // Any option whose name contains password is masked in the debug log, but the real value
        // is still stored.
        if (name.contains("password")) {
            showvalue = "*** PASSWORD OMITTED ***";
        }

        logger.l7dlog(Level.DEBUG, "processing_option", new Object[] {
            name, showvalue
        }, null);
        // Every option is stored first, whatever branch below also runs, so config always holds
        // the last value given.
        this.config.put(name, value);

        if ("debug".equalsIgnoreCase(name)) {
            debug = "true".equalsIgnoreCase(value);
            if(debug) {
                // Raising only the logger level would leave references that filter at a higher
                // level, so the email and file references are re-added at DEBUG as well.
                loggerConfig.setLevel(Level.DEBUG);
                // make sure email and file appenders get debug messages too
                setAppenderRefLevels(config, "email", Level.DEBUG);
                setAppenderRefLevels(config, "file", Level.DEBUG);
            } else {
                // Turning debug off only resets the logger level; appender references lowered
                // earlier stay at DEBUG.
                loggerConfig.setLevel(Level.INFO);
            }
        } else if ("verbose".equalsIgnoreCase(name)) {
            verbose = "true".equalsIgnoreCase(value);
            // verbose only lowers the console threshold; false leaves it unchanged.
            if(verbose) setAppenderRefLevels(config, "console", Level.DEBUG);  
            
        } else if("silent".equalsIgnoreCase(name)) {
            // silent raises the console threshold to ERROR, hiding INFO and WARN there; false has
            // no effect.
            if("true".equalsIgnoreCase(value)) setAppenderRefLevels(config, "console", Level.ERROR);
            
        } else if ("reporting_level".equalsIgnoreCase(name)) {
            // Unknown names fall back to ALL, which lets every event reach the report appender.
            setAppenderRefLevels(config, "report", Level.toLevel(value.toLowerCase(), Level.ALL));

        } else if ("data_directory".equalsIgnoreCase(name)) {
            // Derives six fixed subdirectories of the data directory; nothing is created on disk
            // here.
            toHub = new File(value, "tohub");
            archive = new File(value, "tohubarchive");
            fromHub = new File(value, "fromhub");
            dlToHub = new File(value, "dltohub");
            dlArchive = new File(value, "dltohubarchive");
            dlManifests = new File(value, "dlmanifests");

        } else if ("locale".equalsIgnoreCase(name)) {
            try {
                // Splits on spaces or underscores into language, country and variant: fr_CA gives
                // language fr with country CA, and en alone gives a language-only locale. The
                // bundle is then reloaded so later messages use the new locale; an empty value
                // makes nextToken throw and is logged as a locale failure.
                StringTokenizer tok = new StringTokenizer(value, " _");
                String language = tok.nextToken();
                String country = tok.hasMoreTokens() ? tok.nextToken() : null;
                String variant = tok.hasMoreTokens() ? tok.nextToken() : null;

                if (variant != null) {
                    locale = new Locale(language, country, variant);
                } else {
                    if (country != null) {
                        locale = new Locale(language, country);
                    } else {
                        locale = new Locale(language);
                    }
                }

                messages = ResourceBundle.getBundle("PCFTC", locale);
                logger.setResourceBundle(messages);
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "locale_failure",
                              new Object[] {
                    value, e
                }, null);
            }

        } else if ("max_retries".equalsIgnoreCase(name)) {
            try {
                maxRetries = Integer.parseInt(value.trim());
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "bad_max_retries",
                              new Object[] {
                    e
                }, null);
            }
        } else if ("socket_timeout".equalsIgnoreCase(name)) {
            try {
                // Seconds to milliseconds: 90 becomes 90000.
                socketTimeout = Integer.parseInt(value.trim()) * 1000;
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "bad_socket_timeout",
                              new Object[] {
                    e
                }, null);
            }
        } else if ("log_directory".equalsIgnoreCase(name)) {
            // An empty log directory detaches the file appender, so nothing is logged to disk from
            // this logger.
            if (value == null || value.equals("")) {
                loggerConfig.removeAppender("file");
            } else {
                try {
                    // Replace a configured rolling file appender with one
                    // writing into the given directory.
                    File file = new File(value);
                    // A missing directory is created together with its parents, and the creation
                    // is logged as a warning.
                    if ( !file.exists() ) {
                        file.mkdirs();
                        logger.l7dlog(Level.WARN, "log_dir_created", new Object[] {
                            value
                        }, null);
                    }

                    // mkdirs can fail without throwing, so the directory is checked again; in
                    // either failing case the existing file appender is left as it was.
                    if ( !file.isDirectory() ) {
                        logger.l7dlog(Level.ERROR, "log_dir_not_dir", new Object[] {
                            value
                        }, null);
                    } else if ( !file.canWrite() ) {
                        logger.l7dlog(Level.ERROR, "dir_read_failure", new Object[] { file.getPath() }, null);
                    } else {
                        // Only an appender named file that is already a RollingFileAppender is
                        // replaced; if none is attached under that name, no file logging is added.
                        Appender appender = loggerConfig.getAppenders().get("file");
                        if(appender instanceof RollingFileAppender) {
                            loggerConfig.removeAppender("file");
                            // The new log is PCFTC.log in the given directory, rolled to a copy
                            // suffixed with the month-day-year date when the date changes, with
                            // append on so restarts keep earlier entries.
                            String logPath = Paths.get(file.getPath(), "PCFTC.log").toString();
                            appender = RollingFileAppender.newBuilder()
                                     .setName("file")
                                     .withFileName(logPath)
                                     .withFilePattern(logPath + ".%d{MM-dd-yyyy}")
                                     .withAppend(true)
                                     .setLayout(PatternLayout.newBuilder().withPattern("%d %p %c{1.} [%t] %m%n").build())
                                     .withPolicy(TimeBasedTriggeringPolicy.newBuilder().build())
                                     .build();
                            appender.start();
                            loggerConfig.addAppender(appender, Level.INFO, null);
                        }
                    }
                } catch (Exception e) {
                    logger.l7dlog(Level.ERROR, "bad_log_directory",
                                  new Object[] {
                        value, e
                    }, null);
                }
            }
        } else if ("client_proxy".equalsIgnoreCase(name)) {
            // lastIndexOf splits host from port, so proxy.local:8080 gives port 8080 and host
            // proxy.local. A value without a colon, or one starting with it, keeps the earlier
            // proxyPort.
            int pos = value.lastIndexOf(":");

            if (pos > 0) {
                try {
                    // A non-numeric port throws Bailout.
                    proxyPort = Integer.parseInt(value.substring(pos + 1)
                            .trim());
                } catch (Exception e) {
                    logger.l7dlog(Level.FATAL, "bad_proxy_port_number",
                                  new Object[] {
                        name, value, e
                    }, null);
                    throw new Bailout();
                }

                // An out-of-range port is logged but still used.
                if (proxyPort < 1 || proxyPort > 65535) {
                    logger.l7dlog(Level.ERROR, "bad_proxy_port_range",
                                  new Object[] {
                        name, value
                    }, null);
                }

                value = value.substring(0, pos);
            }

            try {
                // The host is resolved now, so an unknown name fails during configuration and
                // throws Bailout with a localized message.
                proxyAddress = InetAddress.getByName(value);
            } catch (Exception e) {
                logger.l7dlog(Level.ERROR, "bad_proxy_address",
                              new Object[] {
                    name, value, e
                }, null);
                String msg = m_messageLocalizer.getLocalizedMsg("bad_proxy_address", new Object[] {
                    name, value, e
                });
                throw new Bailout(msg);
            }
        }
        // this extracts encryption info from the properties and caches that info
        // into an Options object per trading partner.
        else if (name.startsWith(ENCRYPT_INIT_KEY) && bLoadCrypto) {
            try {                
                // getTPFromPropKey takes the text after the single dot, so send_encrypt_x.partnerA
                // belongs to partnerA and its options are kept under send_encrypt_partnera; every
                // key for the same partner accumulates on one EncryptOptions object.
                String strTP = getTPFromPropKey(name);
                String strKey = ENCRYPT_INIT_KEY + strTP;
                
                EncryptOptions eno = (EncryptOptions)hmCrypto.get(strKey.toLowerCase());
                if(eno != null ) {
                    if ( !eno.processProp(name, value, logger, null) ) {
                        logger.l7dlog(Level.ERROR, "encryption_config_error_unknown_values", 
                            new Object[] {name, value}, null);
                        throw new Bailout();
                    }
                    
                } else {
                    // The first key seen for a partner creates its options object, which is stored
                    // only after that key is accepted.
                    eno = new EncryptOptions();
                    if ( !eno.processProp(name, value, logger, null) ) {
                        logger.l7dlog(Level.ERROR, "encryption_config_error_unknown_values", 
                            new Object[] {name, value}, null);
                        throw new Bailout();
                    }
                    
                    hmCrypto.put(strKey.toLowerCase(), eno);
                }
            }
            catch ( Exception e ) {
                logger.l7dlog(Level.ERROR, "encryption_config_error", 
                        new Object[] {e}, e);
                throw new Bailout();
            }
        }
        else if (name.startsWith(DECRYPT_INIT_KEY) ) {
            // decryption info is cached the same way as encryption info
            try {                
                String strTP = getTPFromPropKey(name);
                String strKey = DECRYPT_INIT_KEY + strTP;
                
                // Same per-partner accumulation as for encryption, keyed on receive_decrypt_ plus
                // the lowercased partner.
                DecryptOptions deo = (DecryptOptions)hmCrypto.get(strKey.toLowerCase());
                if (deo != null) {
                    if (!deo.processProp(name, value, logger) ) {
                        logger.l7dlog(Level.ERROR, "decryption_config_error_unknown_values", 
                                new Object[] {name, value}, null);
                        throw new Bailout();
                    }
                    
                } else {
                    deo = new DecryptOptions();
                    if ( !deo.processProp(name, value, logger)) {
                        logger.l7dlog(Level.ERROR, "decryption_config_error_unknown_values", 
                                new Object[] {name, value}, null);
                        throw new Bailout();
                    }
                        
                    hmCrypto.put(strKey.toLowerCase(), deo);
                }
            }
            catch ( Exception e ) {
                logger.l7dlog(Level.ERROR, "decryption_config_error", 
                        new Object[] {e}, e);
                throw new Bailout();
            }
        } 
        // Applies all LoggerConfig changes made above in one step.
        ctx.updateLoggers();
    }


    /**
     * Process a whole group of configuration options from a Map of strings.
     * This code checks to see if the value of a key in map is a String.
     */
    public void processConfig(Map map) {
        // Null values are skipped, so defaults without a value never reach processOption; names
        // and values are trimmed before they are stored.
        Iterator iter = map.keySet().iterator();

        while (iter.hasNext()) {
            String name = (String)iter.next();
            Object obj = map.get(name);

            if (obj != null) {
                // toString lets Boolean defaults arrive as the text true or false.
                processOption(name.trim(), obj.toString().trim());
            }
        }
    }

    /**
     * Installs client-certificate HTTPS only when a keystore file is configured; a keystore
     * without a password throws Bailout. The new protocol is registered under https in
     * httpclient's global protocol registry, so later clients using https URLs pick it up.
     */
    public void makeSSLSocketFactory() {
        String strKSFilename = (String) config.get("client_auth_keystore_file");
        String strKSPassword = (String) config.get("client_auth_keystore_password");
        
        // no client keystore configured
        if (null == strKSFilename || strKSFilename.length() <= 0) {
            // Without a keystore the default https handling stays in place.
            return;
        }
        
        if (null == strKSPassword || strKSPassword.length() == 0) {
            logger.l7dlog(Level.FATAL, "ssl_factory_no_password", 
                        new Object[] {strKSFilename}, null);
            String msg = m_messageLocalizer.getLocalizedMsg("ssl_factory_no_password", new Object[] {strKSFilename});
            throw new Bailout(msg);
        }
        
        File fileKS = new File(strKSFilename);
        URL urlKS = null;
        try {
            // The canonical path turns a relative name into an absolute one before a file URL is
            // built for AuthSSLProtocolSocketFactory.
            String strURIKS = "File:////" + fileKS.getCanonicalFile();
            urlKS = new URL(strURIKS);
        } catch (Exception e) {
            logger.l7dlog(Level.FATAL, "ssl_factory_could_keystore_uri_invalid", 
                new Object[] {strKSFilename}, null);
            throw new Bailout();
        }
        
        AuthSSLProtocolSocketFactory aspsf = 
            new AuthSSLProtocolSocketFactory(urlKS, strKSPassword, logger);
        // 443 is the port used when an https URL names none.
        myHTTPS = new Protocol("https", aspsf, 443);
        Protocol.registerProtocol("https", myHTTPS);
        logger.l7dlog(Level.INFO, "ssl_factory_replaced", 
                new Object[] {strKSFilename}, null);
    }
    
    /**
     * Configures a fresh client from config: timeouts, preemptive credentials for the hub host,
     * and an optional proxy with its own credentials. iPayloadSize is null for plain SOAP calls.
     */
    public void makeHttpClient(HttpClient client, Long iPayloadSize) {
        /*
         * The read timeout scales with the payload size by the
         * "timeout.factor" property (seconds per byte), but never
         * drops below the socket timeout.
         */
        if (null != iPayloadSize) {
            // The factor is read from config on each call, so a changed timeout.factor applies to
            // the next transfer.
            String strTimeoutFactor = (String)config.get("timeout.factor");
            float fTimeoutFactor = new Float(strTimeoutFactor).floatValue();
            
            // Seconds allowed for the payload. With the default factor, 1,000,000,000 bytes gives
            // about 200 seconds, so about 200000 ms, above the 60000 ms default; a 1,000 byte
            // payload gives 0 and falls back to socketTimeout.
            float fTimeout = fTimeoutFactor * iPayloadSize.floatValue();
            int iTimeout = Float.valueOf(fTimeout).intValue();
            
            // Truncation happens before scaling, so 19.9 seconds becomes 19000 ms.
            iTimeout = iTimeout * 1000;
            // The socket timeout is a floor; only a longer scaled timeout is logged.
            if (iTimeout < socketTimeout) {
                iTimeout = socketTimeout;
            } else {
                logger.l7dlog(Level.INFO, "reset_socket_timeout", 
                    new Object[] {iTimeout / 1000}, null);
            }
            
            client.setTimeout(iTimeout);
        } else {
            client.setTimeout(socketTimeout);
        }
        
        // Connecting and waiting for a pooled connection always use the plain socket timeout,
        // whatever the payload size.
        client.setConnectionTimeout(socketTimeout);
        client.setHttpConnectionFactoryTimeout(socketTimeout);

        HttpState state = client.getState();
        // Preemptive mode sends the credentials with the first request instead of waiting for a
        // 401 challenge.
        state.setAuthenticationPreemptive(true);
        
        URL url = null;

        try {
            url = new URL((String)config.get("client_url"));
        } catch (MalformedURLException e) {
            logger.l7dlog(Level.FATAL, "transport_url_failure", new Object[] {
                    e
                }, null);
            throw new Bailout();
        }
        
        logger.l7dlog(Level.DEBUG, "sendSOAP_url", new Object[] {
                url
            }, null);
        // The credentials apply to any realm on the host of client_url; a malformed client_url has
        // already thrown Bailout above.
        state.setCredentials(null, url.getHost(), 
                             new UsernamePasswordCredentials((String)config
                                     .get("client_login"), (String)config
                                     .get("client_password")));

        // proxyAddress and proxyPort come from client_proxy in processOption.
        if (proxyAddress != null) {
            HostConfiguration conf = client.getHostConfiguration();
            conf.setProxy(proxyAddress.getHostAddress(), proxyPort);
        }

        // Proxy credentials are set only when proxy_login is present; proxy_password may still be
        // null.
        if (null != config.get("proxy_login")) {            
            UsernamePasswordCredentials creds = null;
            Credentials o = null;
            // Having both proxy_authdomain and proxy_authhost selects NT credentials with
            // workstation and domain; otherwise plain user name and password are used.
            if (null != config.get("proxy_authdomain") &&
               null != config.get("proxy_authhost")) {
                /*
                 * NTCredentials(String username, String password, String workstation, String domain) 
                 */
                o = new NTCredentials((String) config.get("proxy_login"),
                    (String) config.get("proxy_password"),
                    (String) config.get("proxy_authhost"), 
                    (String) config.get("proxy_authdomain"));
            } else {
                o = new UsernamePasswordCredentials((String) config.get("proxy_login"),
                    (String) config.get("proxy_password"));
            }
            
            try {
                // Any failure here, including having no proxy address configured, throws Bailout
                // with a localized message about the proxy settings.
                state.setProxyCredentials(null, proxyAddress.getHostAddress(), o);
            } catch (Throwable t) {
                String msg = m_messageLocalizer.getLocalizedMsg("bad_proxy_settings", new Object[] {
                    });
                throw new Bailout(msg);                
            }
            
        }
    }  

    /**
     * Runs every checker before deciding, so a single run logs each bad or missing value, then
     * throws once if any failed.
     */
    public void validateConfig() {
        boolean good = true;
        Iterator iter = necessaryConfig.keySet().iterator();
        String key = null;

        // HashMap order decides the order of the logged errors.
        while (iter.hasNext()) {
            key = (String)iter.next();

            Checker check = necessaryConfig.get(key);

            if (!check.checkValue(key, (String)config.get(key))) {
                good = false;
            }
        }

        if (!good) {
            throw new Bailout();
        }
    }

    /**
     * Records whether encryption options should load, then parses as usual.
     */
    public List parseArguments(String[] args, boolean bLoadCrypto) {
        this.bLoadCrypto = bLoadCrypto;
        return parseArguments(args);
    }

    /**
     * Order matters: defaults first, then command-line options, then the config file minus any key
     * set on the command line, then validation and SSL setup. Returns the arguments that are not
     * options.
     */
    public List parseArguments(String[] args) {
        // Start with a copy of the default configuration values.
        processConfig(defaultConfig);

        // Collects command-line options so the file cannot override them and repeats can be warned
        // about.
        Map options = new HashMap();
        List remains = new ArrayList();

        // Separate the arguments into options and stuff that's left over.
        // See if you can find the option name in the default configuration.
        int count = args.length;

        for (int j = 0; j < count; j++) {
            logger.l7dlog(Level.DEBUG, "parsing_arg", new Object[] {
                args[j]
            }, null);

            // Arguments without a leading dash are returned to the caller unprocessed.
            if (!args[j].startsWith("-")) {
                remains.add(args[j]);
                continue;
            }

            // Drops the leading dash; the rest is matched against option names.
            String name = args[j].substring(1);
            boolean invert = false;
            String real = null;
            List possible = new ArrayList();
            Iterator iter = defaultConfig.keySet().iterator();

            while (iter.hasNext()) {
                /* Consider each default option name. */
                String key = (String)iter.next();
                // A dash argument may abbreviate any option name. -verb matches only verbose,
                // while -s matches silent, shutdown, socket_timeout and the smtp keys and is
                // rejected as ambiguous.
                if (key.startsWith(name)) {
                    /* name is an abbreviation for key? */
                    real = key;
                    possible.add(key);
                } else {
                    /* Here we check for negation of the current option. */
                    Object obj = defaultConfig.get(key);
                    // Only Boolean options can be negated.
                    if (obj == null || !(obj instanceof Boolean))
                        continue;
                    // -nodebug, or a prefix of it such as -nod, matches debug negated; the no form
                    // is what goes into the possible list.
                    if (("no" + key).startsWith(name)) {
                        real = key;
                        possible.add("no" + key);
                        invert = true; // so -nokey sets key to false
                    }
                }
            }

            // No match and more than one match both throw Bailout; exactly one candidate is
            // required.
            if (possible.size() < 1) {
                logger.l7dlog(Level.FATAL, "unknown_option",
                              new Object[] {
                    args[j]
                }, null);
                throw new Bailout();
            }

            if (possible.size() > 1) {
                logger.l7dlog(Level.FATAL, "ambiguous_option",
                              new Object[] {
                    args[j], possible
                }, null);
                throw new Bailout();
            }

            // The matches map to just one of the default configuration
            // parameters.

            name = real;

            // A repeated option is warned about, and the later value wins.
            if (options.get(name) != null) {
                logger.l7dlog(Level.WARN, "duplicate_option",
                              new Object[] {
                    args[j]
                }, null);
            }

            Object value = defaultConfig.get(name);

            // Flags take no argument; value options consume the next argument, so -config
            // other.ini sets config to other.ini.
            if (value != null && value instanceof Boolean) {
                options.put(name, invert ? Boolean.FALSE : Boolean.TRUE);
            } else {
                if (++j >= count) {
                    logger.l7dlog(Level.FATAL, "missing_option_arg",
                                  new Object[] {
                        args[j - 1]
                    }, null);
                    throw new Bailout();
                }

                // The next argument is taken as the value even if it starts with a dash.
                options.put(name, args[j]);
            }

            // Each option is applied at once, so an early -locale already affects the messages
            // logged for later options.
            processOption(name, options.get(name).toString());
        }

        // If no command line option specified a different configuration
        // file location, then use the default. It doesn't matter at this
        // point whether the default has been overridden by the default
        // configuration Map at the top or any option.

        String strPassword = (String) config.get("password");
        // Both are read after the command line has been applied and before the file is loaded, so
        // only defaults or command-line values decide which file and password are used.
        String configName = (String)config.get("config");
        Properties file = new PCFTCProperties();
        InputStream isConfig = null;
        
        // With a password the file must carry the encrypted marker; without one it must not.
        if (null != strPassword) {
            // isConfigFileEncrypted only peeks at the first bytes; the file is opened again below.
            configFileEncrypted = isConfigFileEncrypted(configName);
            if (configFileEncrypted) {
                try {
                    isConfig = new FileInputStream(configName);
                    // Skips the marker bytes so only the ciphertext is decrypted.
                    isConfig.read(new byte[ENCRYPTED_CONFIG_PREFIX.length()]);                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    CryptoUtil.streamToStream(isConfig, baos);
                    byte baConfigEncrypted[] = baos.toByteArray();
                    // Decrypts the whole remainder in memory with the password; a wrong password
                    // surfaces as SymmetricAlgorithmException and throws Bailout with its own
                    // message.
                    byte baConfigClear[] = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted, strPassword, Cipher.DECRYPT_MODE);
                    isConfig = new ByteArrayInputStream(baConfigClear);
                    logger.l7dlog(Level.INFO, "encrypted_config_load", 
                        new Object[] {new File(configName).getAbsolutePath()}, null);
                    file.load(isConfig);  // loading of the ini file for use
                } catch (SymmetricAlgorithmException e) {
                    logger.l7dlog(Level.FATAL, "bad_config_encryption_password", null, null);
                    throw new Bailout();
                } catch (Exception e) {
                    logger.l7dlog(Level.FATAL, "config_load_failure", new Object[] {
                        configName, e
                    }, e);
                    throw new Bailout();
                } finally {
                    if (null != isConfig) {
                        try {
                            isConfig.close();
                        } catch (IOException e1) {
                            // internally ignore.
                        }
                    }
                }
            } else {
                // A password given for a plain file is logged as an error and the file is not
                // loaded, so only defaults and command-line values remain.
                logger.l7dlog(Level.ERROR, "config_not_encrypted_but_password_provided", null, null);
            }
        } else {
            try {
                // Without a password an encrypted file throws Bailout before anything is loaded.
                configFileEncrypted = isConfigFileEncrypted(configName);
                if (configFileEncrypted) {
                    logger.l7dlog(Level.FATAL, "config_encrypted_with_no_password", null, null);
                    throw new Bailout();
                } else {
                    logger.l7dlog(Level.INFO, "config_load", 
                        new Object[] {new File(configName).getAbsolutePath()}, null);
                    // A missing file throws FileNotFoundException, which is ignored, so the run
                    // continues on defaults and command-line values.
                    file.load(new FileInputStream(configName));
                }
            } catch (FileNotFoundException fnfe) {
                // a missing config file is not an error
            } catch (Exception e) {
                logger.l7dlog(Level.FATAL, "config_load_failure", new Object[] {
                    configName, e
                }, null);
                throw new Bailout();
            }
        }
        
        
        
        // You have to wait to do this until you've processed the
        // command line options. The presence of other options might
        // change whether this is an unknown name or not.
        
        Iterator iter = file.keySet().iterator();
        // Rejects any file key that is not a default option name, except per-partner crypto keys.
        while (iter.hasNext()) {
            String name = (String) iter.next();
            if ( !(name.startsWith(ENCRYPT_INIT_KEY) || 
                    name.startsWith(DECRYPT_INIT_KEY)) ) {
                if (!defaultConfig.containsKey(name)) {
                    logger.l7dlog(Level.FATAL, "unknown_config",
                                  new Object[] {
                        name
                    }, null);
                    throw new Bailout();
                }
            }
        }
        
        /* if you've made it to here the options were valid and not
         * unknown */
        // Remove all values overridden from command line to not dup process
        file.keySet().removeAll(options.keySet()); 
        // Removing command-line keys first means the file cannot override them and they are not
        // processed twice.
        processConfig(file);
        // Validation sees defaults, command line and file together, so a required key may come
        // from any of them.
        validateConfig();
        // SSL setup needs the final config, so it runs after validation.
        makeSSLSocketFactory();
        
        logger.l7dlog(Level.DEBUG, "arg_remains", new Object[] {
            remains
        }, null);
        // The program version and the Java runtime and VM identifiers are logged at INFO, so they
        // reach the email log of every run.
        logger.l7dlog(Level.INFO, "ftc_version", new Object[] {
            Version.CVS_TAG
        }, null);
        logger.l7dlog(Level.INFO, "jre_version", new Object[] {
            System.getProperty("java.version"),
            System.getProperty("java.vendor")
        }, null);
        logger.l7dlog(Level.INFO, "jvm_version", new Object[] {
            System.getProperty("java.vm.version"),
            System.getProperty("java.vm.vendor")
        }, null);

        return remains;
    }
    
    /**
     * Reads expirationDate4Password and throws Bailout once that date has passed; near expiry it
     * logs a warning and mails the localized warning text to the reporting address.
     */
    protected void checkINIFilePasswordExpiration() throws Bailout {    
        String strExpirationDate = null;    
        int expiredCode = 0;
        String subject = null;
        
        strExpirationDate = (String) config.get("expirationDate4Password");
        expiredCode = PasswordUtil.isPasswordExpired(strExpirationDate);
        if (expiredCode == PasswordUtil.PASSWORD_EXPIRED.intValue()) {
            logger.l7dlog(Level.FATAL, "config_password_expired", new Object[] {
                strExpirationDate
            }, null);
            throw new Bailout("config_password_expired");
        } else if (expiredCode == PasswordUtil.PASSWORD_EXPIRES_SOON.intValue()) {
            logger.l7dlog(Level.WARN, "config_password_expires_soon", new Object[] {
                strExpirationDate
            }, null);
            subject = MessageFormat.format(messages.getString("config_password_expires_soon"), 
                                           new Object[] { strExpirationDate });
            sendWarningEmail(subject);
        }
    }

    /**
     * Logs a fault: its presence at FATAL, the code and each nested subcode at DEBUG, and a reason
     * at INFO if one can be found.
     */
    public void dumpFault(SOAPFault fault) {
        if (fault == null) {
            return;
        }

        logger.l7dlog(Level.FATAL, "soap_had_faults", new Object[] {}, null);

        SOAPCode code = fault.code;

        if (code != null) {
            logger.l7dlog(Level.DEBUG, "soap_fault_code_value", new Object[] {
                code.Value
            }, null);

            // Follows the subcode chain until it ends.
            for (code = code.subcode; code != null; code = code.subcode) {
                logger.l7dlog(Level.DEBUG, "soap_fault_subcode_value",
                              new Object[] {
                    code.Value
                }, null);
            }
        }

        String reason = null;

        try {
            // Tries the reason text stored under the locale's string form, such as en_US; any
            // failure leaves reason null.
            reason = (String)fault.reason.text.get(locale.toString());
        } catch (Exception e) {
        }

        if (reason == null) {
            try {
                // Falls back to whichever reason text the map yields first.
                reason = (String)fault.reason.text.values().iterator().next();
            } catch (Exception e) {
            }
        }

        if (reason != null) {
            logger.l7dlog(Level.INFO, "soap_fault_reason", new Object[] {
                reason
            }, null);
        }

        return;
    }

    /**
     * Runs one request on a fresh client and returns its HTTP status, or -1 when no response
     * arrived and strict mode is off. Authentication and proxy-authentication failures always
     * throw Bailout.
     */
    public int runMethod(HttpMethod method, Long iPayloadSize) {
        HttpClient client = new HttpClient();
        makeHttpClient(client, iPayloadSize);

        // Credentials are already sent preemptively by makeHttpClient, and redirects are not
        // followed, so a redirect status goes back to the caller as is.
        method.setDoAuthentication(false);
        method.setFollowRedirects(false);

        if (method instanceof HttpMethodBase) {
            ((HttpMethodBase)method).setMethodRetryHandler(new MethodRetryHandler() {
                // Returning false declines every automatic retry; the exception is only logged.
                public boolean retryMethod(HttpMethod m, HttpConnection c,
                                           HttpRecoverableException e, int n,
                                           boolean reqSent) {
                    logger.l7dlog(Level.DEBUG, "http_recoverable_exception",
                                  new Object[] {
                        e
                    }, null);
                    // Declining retries leaves runMethod to report the failure as a missing
                    // response.
                    return false;
                }
            });
        }

        // -1 survives only if executeMethod threw one of the exceptions caught below.
        int statusCode = -1;

        try {
            statusCode = client.executeMethod(method);
        } catch (HttpRecoverableException e) {
            logger.l7dlog(Level.DEBUG, "http_recoverable_exception",
                          new Object[] {
                e
            }, null);
        } catch (InterruptedIOException iioe) {
            // An interrupted read or write is treated as a user cancellation and throws Bailout.
            logger.l7dlog(Level.ERROR, "http_send_aborted", new Object[] {},
                          null);
            throw new Bailout("Transfer terminated by user.");
        } catch (IOException e) {
            String strURI = null;
            try {
                strURI = method.getURI().toString();
            } catch (URIException e1) {
                // internally ignore
            }
            // Other I/O failures are logged with the target URI and fall through to the
            // no-response handling.
            logger.l7dlog(Level.FATAL, "http_send_failure", new Object[] {
                e, strURI
            }, null);
        }

        // Without strict mode the caller receives -1 and must check for it, as sendSOAP does.
        if (statusCode == -1) {
            logger.l7dlog(Level.WARN, "http_no_response", new Object[] {},
                          null);
            if (bStrictExceptionMode) {
                String msg = m_messageLocalizer.getLocalizedMsg("http_no_response", new Object[] { });
                throw new Bailout(msg);
            }
        }

        // Any other status, including server errors, is returned for the caller to judge.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED
                || statusCode == HttpStatus.SC_FORBIDDEN) {
            logger.l7dlog(Level.FATAL, "http_authentication_failure",
                          new Object[] {}, null);
            throw new Bailout();
        }

        if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            logger.l7dlog(Level.FATAL, "http_proxy_authentication_failure",
                          new Object[] {}, null);
            throw new Bailout();
        }

        return statusCode;
    }

    /**
     * Serialises the envelope, posts it with the given SOAPAction to client_url plus /ftcs, and
     * parses the reply. Returns null when no response or an unparseable one arrives; a fault in
     * the first body element is logged and throws Bailout.
     */
    public SOAPEnvelope sendSOAP(SOAPEnvelope request, String action) {
        logger.l7dlog(Level.DEBUG, "sendSOAP_start", new Object[] {}, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SOAPSerializer ser = new SOAPSerializer();

        ser.setOutput(baos);

        try {
            ser.serialize(request);
        } catch (Exception e) {
            logger.l7dlog(Level.FATAL, "soap_serialization_failure",
                          new Object[] {
                e
            }, null);
            throw new Bailout();
        }

        // runMethod builds its client per request, so config changes apply to the next call.
        PostMethod post = new PostMethod(config.get("client_url") + "/ftcs");
        post.setRequestBody(new ByteArrayInputStream(baos.toByteArray()));
        post.addRequestHeader(new Header("Content-Type",
                                         "text/xml; encoding=utf-8"));
        post.addRequestHeader(new Header("SOAPAction", action));

        // send the "Expect: 100-Continue" http-header
        post.setUseExpectHeader(true);
        // no payload size, so the default socket timeout applies
        if (runMethod(post, null) == -1) {
            // Only the no-response case returns null here; every other status goes on to parsing.
            return null;
        }

        SOAPEnvelope response;

        try {
            // A transport failure while reading the reply throws Bailout; other parser errors are
            // handled below.
            response = new SOAPParser().parse(post.getResponseBodyAsStream());
        } catch (IOException e) {
            logger.l7dlog(Level.FATAL, "http_receive_failure",
                          new Object[] {
                e
            }, null);
            throw new Bailout();
        } catch (Exception e) {
            logger.l7dlog(Level.WARN, "soap_parsing_failure",
                          new Object[] {
                e
            }, null);

            try {
                if (post != null){
                // Logs the body only when readable accepts it as short, mostly printable text.
                String text = readable(post.getResponseBodyAsString());

                if (text != null)
                    logger.l7dlog(Level.INFO, "soap_http_failure_body",
                                  new Object[] {
                        text
                    }, null);
             }   
            } catch ( NullPointerException npe ){
                // no response body to show
            } catch (IOException ioe) {
                    logger.l7dlog(Level.FATAL, "send_file_failure_body", new Object[] {
                            "IOException: " + ioe.getMessage()
                    }, null);
            }            
            // Returns null so callers handle an unparseable reply the same way as a missing one.
            return null;
        }

        // Only the first body element is checked for a fault.
        if (response.body.size() > 0 && response.body.get(0) instanceof SOAPFault) {
            dumpFault((SOAPFault)response.body.get(0));
            throw new Bailout();
        }

        return response;
    }

    /**
     * Read chunk size for genMD5.
     */
    public static final int BUFFER_SIZE = (8 * 1024);

    /**
     * Hashes at most the first length bytes of the file and returns 32 lowercase hex digits; any
     * exception gives an empty string.
     */
    public static String genMD5(File file, long length) {
        try {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(
                    file));
            byte[] buffer = new byte[BUFFER_SIZE];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int len;

            // Each read asks for at most the bytes still owed, so a length shorter than the file
            // stops exactly at that offset; a length of 0 hashes nothing and returns the MD5 of
            // empty input.
            while (length > 0) {
                if (length > buffer.length) {
                    len = buffer.length;
                } else {
                    len = (int)length;
                }

                // read may return fewer bytes than asked; only the bytes actually read are hashed
                // and deducted.
                len = is.read(buffer, 0, len);

                if (len == 0) {
                    return "";
                }

                md5.update(buffer, 0, len);
                length -= len;
            }

            is.close();
            byte[] digest = md5.digest();
            char[] alphabet = "0123456789abcdef".toCharArray();
            char[] hex = new char[digest.length * 2];

            for (int j = 0; j < digest.length; j++) {
                // Masking with 15 after the shift discards the sign extension of negative bytes:
                // 0xA5 is -91, shifting gives 0xFFFFFFFA, masking leaves 10, which is a, and the
                // low half gives 5, so the pair is a5.
                hex[j * 2] = alphabet[(digest[j] >> 4) & 15];
                hex[j * 2 + 1] = alphabet[(digest[j] >> 0) & 15];
            }

            return new String(hex);
        } catch (Exception e) {
            // Any failure, including a missing file, yields an empty string, which checkMD5 treats
            // as a mismatch unless the expected hash is empty too.
            return "";
        }
    }

    /**
     * Check that the first iLength bytes of the given file have the given
     * MD5 hash. Returns false if the file is shorter than iLength or the
     * hashes don't match.
     */
    public boolean checkMD5(File file, long iLength, String strGiven) {
        // A file shorter than the expected length cannot match, so it is rejected without hashing.
        if (file.length() < iLength) {
            return false;
        }

        logger.l7dlog(Level.DEBUG, "start_md5_received_file",
                      new Object[] {
            file.getName()
        }, null);
        String strMD5 = genMD5(file, iLength);
        logger.l7dlog(Level.DEBUG, "end_md5_received_file", new Object[] {
            file.getName(), strMD5
        }, null);
        logger.l7dlog(Level.DEBUG, "checkMD5", new Object[] {
            strGiven, strMD5
        }, null);
        // Case is ignored, so an uppercase expected hash still matches genMD5's lowercase output.
        return strGiven.equalsIgnoreCase(strMD5);
    }
    
    /**
     * Sends a warning email. This is to be used for configuration
     * warnings and emits an email with a title of "Partner Connect warning". 
     * @param warningMessage The String detailing the reason for the warning
     */
    public void sendWarningEmail(String warningMessage) {
        // The subject is a fixed English text, not taken from the message bundle.
        sendEmailMessage("Partner Connect warning", warningMessage);
    }


    /**
     * Sends an email detailing the errors that have occurred during run.
     *
     */
    public void sendEmail() {
        String subject = null;
        String body = null;

        // Nothing is mailed without both a mail server and a recipient list, or when no ERROR or
        // worse event was logged.
        if (config.get("smtp_server") == null) {
            return;
        }

        if (config.get("reporting_address") == null) {
            return;
        }

        StringTokenizer tok = new StringTokenizer(reportLog.toString());

        if (!tok.hasMoreTokens()) {
            return;
        }

        // Starts from the first level name and keeps the most severe: ERROR ERROR FATAL gives
        // FATAL, which fills the subject template.
        Level worst = Level.toLevel(tok.nextToken());

        while (tok.hasMoreTokens()) {
            Level check = Level.toLevel(tok.nextToken());

            // isMoreSpecificThan is true for more severe levels, so FATAL replaces ERROR.
            if (check.isMoreSpecificThan(worst)) {
                worst = check;
            }
        }

        // format the subject string with the following substitutions:
        // arg0 is the log level
        subject = MessageFormat.format(messages.getString("email_subject"), 
            new Object[] {worst});
        // The body is the full email log, so it includes the INFO messages around the errors.
        body = emailLog.toString();
    
        sendEmailMessage(subject, body);
    }
    
    /**
     * Sends the collected email log with the specified status in the subject.
     * @param subject A string inserted into the email subject
     * @param body Ignored; the collected email log is sent instead
     */
    public void sendEmail(String subject, String body) {
        // The argument takes the place of the level in the same subject template that sendEmail
        // uses.
        subject = MessageFormat.format(messages.getString("email_subject"), 
                new Object[] {subject});
        body = emailLog.toString();
    
        sendEmailMessage(subject, body);
    }
    
    /**
     * Sends one message from reporting_from to reporting_address; without an smtp_server nothing
     * is sent. Every failure is logged and swallowed, so mail never stops the caller.
     */
    protected void sendEmailMessage(String messageSubject, String messageBody) {
        // Only a missing server is checked here; each later step logs its own failure and returns.
        if (config.get("smtp_server") == null) {
            return;
        }
        MimeMessage message;
        Properties props = new Properties();
        props.put("mail.smtp.host", config.get("smtp_server"));
        
        Session session;

        try {
            String strUserName = (String)config.get("smtp_login");
            String strPassword = (String)config.get("smtp_password");
            // Login and password must be given together; one without the other is logged as a
            // session failure and nothing is sent.
            if (null != strUserName && null == strPassword) {
                throw new Exception("Expected mail host password not provided");
            }
            
            if (null == strUserName && null != strPassword) {
                throw new Exception("Expected mail host username not provided");
            }
            
            session = null;
            // With both present they are handed to a MailAuthenticator for the session; otherwise
            // the session has no authenticator.
            if (null != strUserName && null != strPassword) {
                session = Session.getInstance(props, 
                    new MailAuthenticator(strUserName, strPassword));
            } else {
                session = Session.getInstance(props, null);
            }
            message = new MimeMessage(session);
        } catch (Exception naught) { // don't want to halt the program for a mail failure!
            logger.l7dlog(Level.ERROR, "email_session_failure", new Object[] {
                config.get("smtp_server"), naught
            }, null);

            return;
        }

        try {
            message.setFrom(new InternetAddress((String)config.get("reporting_from")));
        } catch (Exception e) {
            logger.l7dlog(Level.ERROR, "email_from_failure", new Object[] {
                config.get("reporting_from"), e
            }, null);

            return;
        }

        try {
            // Parses the recipient list strictly, the same way CheckEmailList does.
            InternetAddress[] addrs = InternetAddress.parse((String)config.get("reporting_address"),
                    true);

            message.setRecipients(Message.RecipientType.TO, addrs);
        } catch (Exception e) {
            logger.l7dlog(Level.ERROR, "email_to_failure", new Object[] {
                config.get("reporting_address"), e
            }, null);

            return;
        }

        try {
            message.setSubject(messageSubject);
            message.setSentDate(new Date());
            message.setText(messageBody);
        } catch (Exception e) {
            logger.l7dlog(Level.ERROR, "email_text_failure",
                          new Object[] {
                e
            }, null);

            return;
        }

        try {
            // Transport.send connects, sends and closes in one call.
            Transport.send(message);
        } catch (Exception e) {
            // transport failures are not logged for the development mail host
            if (!props.get("mail.smtp.host").equals("devmail.example")) {
                logger.l7dlog(Level.ERROR, "email_transport_failure", new Object[] {
                    e
                }, null);
            }

        }
    }

    /**
     * Given a string that might represent a file, check to see if it looks
     * readable. Returns the printable ASCII characters of the string, or null
     * if the string is longer than 1024 characters or less than 80 percent
     * of it is printable.
     */

    public static String readable(String str) {
        // Longer strings are refused outright, before any scanning.
        if (str.length() > 1024) {
            return null;
        }

        char[] data = str.toCharArray();
        StringBuilder buf = new StringBuilder(data.length);

        for (int j = 0; j < data.length; j++) {
            char b = data[j];

            // Tab, newline, carriage return and ASCII 32 to 126 count as printable; everything
            // else is dropped from the result.
            if (b == '\t' || b == '\n' || b == '\r' || (b >= 32 && b < 127)) {
                buf.append(b);
            }
        }

        // Integer arithmetic: for 100 characters at least 80 must be printable, and for 9
        // characters 9*8/10 gives 7.
        if (buf.length() < data.length * 8 / 10) {
            return null;
        }

        return buf.toString();
    }

    /**
     * Given a list of sloppy, shell-type glob patterns, create a Pattern that
     * will do the same thing.
     */

    public static Pattern globPattern(List globs) {
        // Joins one anchored alternative per glob. For *.txt and data? the result is
        // ^.*\.txt$|^data.$, so each glob must match a whole name; an empty list yields an empty
        // pattern.
        StringBuilder buf = new StringBuilder();
        Iterator iter = globs.iterator();

        while (iter.hasNext()) {
            char[] chars = ((String)iter.next()).toCharArray();

            if (buf.length() > 0) {
                buf.append('|');
            }

            buf.append('^');

            for (int k = 0; k < chars.length; k++) {
                // An asterisk becomes any run of characters and a question mark exactly one.
                if (chars[k] == '*') {
                    buf.append(".*");
                } else if (chars[k] == '?') {
                    buf.append('.');
                } else if (Character.isLetterOrDigit(chars[k])) {
                    // Letters and digits pass through; any other character is escaped so dots,
                    // brackets and the like match literally.
                    buf.append(chars[k]);
                } else {
                    buf.append('\\');
                    buf.append(chars[k]);
                }
            }

            buf.append('$');
        }

        return Pattern.compile(buf.toString());
    }

    /**
     * Sends the file name with one entry per receiver and returns the hub's status list; a missing
     * or malformed reply throws Bailout.
     */
    public ListEntriesStatus exchangeDistList(String fileName, List<String> receiverList) {
        logger.l7dlog(Level.DEBUG, "distList_start", new Object[] {}, null);

        DistributionList dlBody = new DistributionList();
        dlBody.setFileName(fileName);

        for (int i = 0; i < receiverList.size(); ++i) {
            dlBody.addListEntry(new com.galrotia.pcftc.soap.Entry(receiverList.get(i)));
        }

        SOAPEnvelope request = new SOAPEnvelope();
        request.body.add(dlBody);

        // A fault in the reply already throws inside sendSOAP, so null here means no usable
        // response.
        SOAPEnvelope response = sendSOAP(request, DistributionList.action);

        if (response == null) {
            logger.l7dlog(Level.FATAL, "distList_needs_response",
                          new Object[] {}, null);
            throw new Bailout();
        }

        logger.l7dlog(Level.DEBUG, "distList_parsing_response",
                      new Object[] {}, null);

        List retList;
        try {
            // The status list is expected as the first body element.
            retList = (List)response.body.get(0);
        } catch (Exception e) { // put catch so bad parsing doesn't blow us outta the water
            logger.l7dlog(Level.FATAL, "soap_parsing_failure",
                          new Object[] {
                e
            }, null);
            throw new Bailout();
        }

        return (ListEntriesStatus)retList;
    }

    /**
     * Asks the hub for its trader list and returns the first element of the reply body; no reply
     * or an empty body throws Bailout.
     */
    public List getTraders() {
        logger.l7dlog(Level.DEBUG, "getTraders_start", new Object[] {}, null);

        SOAPEnvelope request = new SOAPEnvelope();
        request.body.add(new ListTraders());

        SOAPEnvelope response = sendSOAP(request, ListTraders.action);

        if (response == null) {
            logger.l7dlog(Level.FATAL, "getTraders_needs_response",
                          new Object[] {}, null);
            throw new Bailout();
        }

        logger.l7dlog(Level.DEBUG, "getTraders_parsing_response",
                      new Object[] {}, null);

        try {
            return (List)response.body.get(0);
        } catch (Exception e) {
            logger.l7dlog(Level.FATAL, "getTraders_parsing_failure",
                          new Object[] {
                e
            }, null);
            throw new Bailout();
        }
    }
    
    protected static String getTPFromPropKey(String strPropKey) {
        String strTP = null;
        
        // split takes a regex, so the dot is escaped. send_encrypt_x.partnerA gives partnerA; a
        // key with no dot or with more than one returns null.
        String[] stra = strPropKey.split("\\.");
        if (stra.length == 2) {
            strTP = stra[1];
        }
        
        return strTP;
    }
    
    protected static boolean isConfigFileEncrypted(String strConfigFileName) {
        boolean bIsConfigFileEncrypted = false;
        
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(strConfigFileName); 
            byte ba[] = new byte[ENCRYPTED_CONFIG_PREFIX.length()];
            // Reads up to the marker's length and compares in the platform charset; a missing or
            // short file simply does not match.
            fis.read(ba);
            String str = new String(ba);
            if(str.equals(ENCRYPTED_CONFIG_PREFIX)) {
                bIsConfigFileEncrypted = true;
            }
        } catch (Exception e) {
            // an unreadable file is treated as not encrypted
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // internal ignore
                }
            }
        }
        
        return bIsConfigFileEncrypted;
    }
    
    protected boolean isRunningAsService() {
        boolean bIsRunningAsService = false;
        
        File tempFile = new File(TMP_FILE_SERVICE);
        // Only the marker's existence counts, relative to the current working directory.
        bIsRunningAsService = tempFile.exists();
        
        return bIsRunningAsService;
    }
    
    /**
     * This is used to marshal data from the config that is needed to do RMI calls to
     * the quartz server scheduler.
     * @return the scheduler's RMI client properties
     */
    public Properties getQuartzPropertiesFromConfig() {
        // Only the instance name and RMI registry location are copied, plus a fixed proxy flag, so
        // the result describes a client that reaches the scheduler over RMI.
        String strInstanceName = (String) config.get("org.quartz.scheduler.instanceName");
        String strRegistryHost = (String) config.get("org.quartz.scheduler.rmi.registryHost");
        String strRegistryPort = (String) config.get("org.quartz.scheduler.rmi.registryPort");
        String strRMIProxy = "true";
        
        Properties props = new Properties();
        props.put("org.quartz.scheduler.instanceName", strInstanceName);
        props.put("org.quartz.scheduler.rmi.registryHost", strRegistryHost);
        props.put("org.quartz.scheduler.rmi.registryPort", strRegistryPort);
        props.put("org.quartz.scheduler.rmi.proxy", strRMIProxy);
        
        return props;
    }
    
    /**
     * Writes the state file for fileOriginal, keeping earlier values for any argument passed as
     * null: status, MD5 and GUID always fall back, the crypto type only when the earlier one is
     * non-blank. Name, last-modified date and size are read fresh from the original file each
     * time.
     */
    protected void writeStateFile(File fileState, File fileOriginal, 
        String strStatus, String strMD5, String strCryptoType, String strGuid) {
        File fileDir = fileState.getParentFile();
        if (!fileDir.exists()) {
            // Creates only the last directory level; if its parent is missing too, the write below
            // fails and is ignored.
            fileDir.mkdir();
        }
        
        // kk gives hours 1 to 24, so midnight is written as 24.
        SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy kk.mm.ss");
        Date dateLastModified = new Date(fileOriginal.lastModified());
        String strDate = formatter.format(dateLastModified);
        
        String strPrevStatus = "";
        String strPrevMD5 = "";
        String strPrevCryptoType = "";
        String strPrevGuid = "";
        // A missing or unreadable state file yields empty properties, so every previous value
        // stays an empty string.
        Properties origProps = loadPropertiesFromStateFile(fileState);
        
        if (origProps.size() > 0) {
            strPrevStatus = origProps.getProperty(LOCK_FILE_STATUS_KEY);            
            strPrevMD5 = origProps.getProperty(LOCK_FILE_MD5_KEY);            
            strPrevCryptoType = origProps.getProperty("file.type");            
            strPrevGuid = origProps.getProperty("file.guid");
        }
        
        if (null == strStatus) {
            strStatus = strPrevStatus;
        }

        if (null == strMD5) {
            strMD5 = strPrevMD5;
        }
        
        // keep the previous crypto type if none is given
        if ((null == strCryptoType) && 
            (null != strPrevCryptoType) && (strPrevCryptoType.trim().length() > 0)) {
            strCryptoType = strPrevCryptoType;
        }
        
        if (null == strGuid) {
            strGuid = strPrevGuid;
        }

        // The empty-string prefix turns a GUID missing from both the argument and the old file
        // into the text null instead of failing.
        Properties props = new Properties();
        props.setProperty("file.name", "" + fileOriginal.getName());
        props.setProperty("file.date", "" + strDate);
        props.setProperty("file.size", "" + fileOriginal.length());
        props.setProperty(LOCK_FILE_MD5_KEY, strMD5);
        props.setProperty("file.guid", "" + strGuid);
        // With no crypto type at all the key is left out.
        if (null != strCryptoType) {
            props.setProperty("file.type", strCryptoType);
        }
        props.setProperty(LOCK_FILE_STATUS_KEY, strStatus);

        // The old file is deleted before the new one is written, so a failed write leaves no state
        // file; write errors are not reported.
        if (fileState.exists()) {
            fileState.delete();
        }
        
        logger.l7dlog(Level.DEBUG, "lock_file_write", new Object[] {
            fileOriginal.getName(), strStatus
        }, null);
        
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileState);
            props.store(fos, null);
        } catch (IOException e) {
            // internally ignore
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // internally ignore
                }
            }
        }
    }
    
    /**
     * Returns empty properties on any failure, which writeStateFile reads as no previous state.
     */
    protected Properties loadPropertiesFromStateFile(File fileState) {
        Properties props = new Properties();
        
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileState);
            props.load(fis);
        } catch (Exception e) {
            // file state file not found - just return empty
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // internally ignore
                }
            }
        }
        
        return props;
    }
    
    /**
     * Works out the state file for a file and an md5
     * @param file
     * @param strMD5
     * @return the state file in the work directory
     */
    protected File calcStateFile(File file, String strMD5) {
        // Builds the work directory path plus hstate.name.md5: /data/tohub/order.xml with MD5 ab12
        // gives /data/tohub/temp/hstate.order.xml.ab12, while a file already inside temp gets its
        // state file beside it. Putting the MD5 in the name gives different contents of the same
        // file separate state files.
        String strStateFile = null;
        File fileState = null;
               
        try {
            // Only the immediate parent's name is compared, so any directory named temp counts as
            // the work directory.
            if (file.getParentFile().getName().equals(WORK_DIR)) {
                strStateFile = file.getParentFile().getCanonicalPath() + "/" +
                    LOCK_FILE_PREFIX + file.getName() + "." + strMD5;
            } else {
                strStateFile = file.getParentFile().getCanonicalPath() + "/" + WORK_DIR 
                                + "/" + LOCK_FILE_PREFIX + file.getName() + "." + strMD5; 
            }
        } catch (Exception e) {
            // internally ignore
        }
        
        fileState = new File(strStateFile);
        
        return fileState;
    }
    
    /**
     * Deletes the work directory if it is empty.
     * @param file the work directory or a file inside it
     */
    protected void deleteStateDirectory(File file) {
        // Accepts either the work directory or a file inside it, and deletes the directory only
        // when it is empty; anything else is left alone.
        if (file.isDirectory()) {
            if (file.getName().equals(WORK_DIR)) {
                String[] files = file.list();
                if (null == files || files.length == 0) {
                    file.delete();
                }
            }
        } else {
            // For a plain file only its parent is considered, and only when that parent is named
            // temp.
            if (file.getParentFile().getName().equals(WORK_DIR)) {
                File fileWork = file.getParentFile();
                if (fileWork.isDirectory()) {
                    String[] files = fileWork.list();
                    if (null == files || files.length == 0) {
                        fileWork.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Records one history row for the parent process id and one per comma-separated child id, each
     * child linked to the parent's key. Storage failures are logged and skipped, so history
     * problems do not interrupt the caller.
     */
    protected void storeFileHistory(String strProcessId, String strChildProcessIds,
            String strFileName, String strSender, String strReceiver, 
            Integer iDirection) {
        String direction = "";
        // The direction text is used only in failure messages.
        if (iDirection.equals(FileHistory.DIRECTION_SEND)) {
            direction = "sent";
        } else if (iDirection.equals(FileHistory.DIRECTION_RECEIVE)) {
            direction = "received";
        }
        
        // Create and store the parent
        Long iTranKey = null;
        if (null != strProcessId && strProcessId.length() > 0) {
            // When the parent id is absent, children are still stored, but with a null parent key.
            iTranKey = Long.parseLong(strProcessId);
            
            FileHistoryManager fhm = new FileHistoryManager();
            try {
                fhm.createAndStoreFileHistory(iTranKey, strFileName, 
                        strSender, strReceiver, iDirection, null);
            } catch (Exception e) {
                // internally log and ignore
                logger.l7dlog(Level.ERROR, "store_file_history_failure", 
                    new Object[] {strFileName, direction, strProcessId}, null);
            }
        } else {
            // internally log and ignore
            logger.l7dlog(Level.ERROR, "store_file_history_failure", 
                new Object[] {strFileName, direction, strProcessId}, null);
        }
        
        // Create and store any children
        if (null != strChildProcessIds && strChildProcessIds.length() > 0) {
            // For 12,13 two child rows are stored; an empty piece, as in 12,,13, is logged and
            // skipped.
            String[] children = strChildProcessIds.split(",");
            
            for (int i=0; i<children.length; i++) {
                String child = children[i];
                
                if (null != child && child.length() > 0) {
                    Long iChildTranKey = Long.parseLong(child);
                    
                    FileHistoryManager fhm = new FileHistoryManager();
                    try {
                        fhm.createAndStoreFileHistory(iChildTranKey, strFileName, 
                                strSender, strReceiver, iDirection, iTranKey);
                    } catch (Exception e) {
                        // internally log and ignore
                        logger.l7dlog(Level.ERROR, "store_file_history_failure", 
                            new Object[] {strFileName, direction, child}, null);
                    }
                } else {
                    // internally log and ignore
                    logger.l7dlog(Level.ERROR, "store_file_history_failure", 
                        new Object[] {strFileName, direction, child}, null);
                }
            }
        }
    }
    
    /**
     * Progress hook; the base class ignores it.
     */
    protected void setStatus(int percentComplete, String action) {
        // Not implemented in abstract but sometimes overriden.
    }
    
    /**
     * Output refresh hook; the base class ignores it.
     */
    protected void updateOutputWindow() {
        // Not implemented in abstract but sometimes overriden.
    }
    
    /**
     * Returns false in the base class; subclasses with a window may override it.
     */
    protected boolean popupGUIErrorMessage(String errorMessageCode, File dataFile, File stateFile, String strMD5, String trader) {
        // internal ignore - Not implemented in abstract but sometimes overriden.
        return false;
    }

    /*
     * Checks the log configuration file loaded by PCFTC. If
     * it is the service configuration, we know we are running as a service.
     */
    private boolean useServiceConfig() {
        // True when the log4j2.configurationFile system property ends with the service
        // configuration's file name.
        return System.getProperty("log4j2.configurationFile").endsWith("log4j2service.xml");
    }
    
    /*
     * Set <level> on all LoggerConfigs where an AppenderRef
     * contains <appenderName>.
     */
    private void setAppenderRefLevels(Configuration config, String appenderName, Level level) {
        // Visits every logger config and, for each reference to the named appender, re-attaches
        // that appender with the given level as its threshold.
        for(LoggerConfig loggerConfig : config.getLoggers().values()) {
            for( AppenderRef ref : loggerConfig.getAppenderRefs() ) {
                if(ref.toString().equals(appenderName)) {
                    Appender appender = loggerConfig.getAppenders().get(appenderName);
                    // Removing then adding replaces the old reference with one filtered at the new
                    // level; the appender object itself is reused.
                    loggerConfig.removeAppender(appenderName);
                    loggerConfig.addAppender(appender, level, null);
                }
            }   
        }
    }
    
}

/*
 * Tests the tools that encrypt, view, check and re-encrypt the ini, the password-expiry check, the
 * password rules, Generate and DBInit. Some tools run in a separate JVM in the per-test temp
 * folder so their exit status can be checked. Others run in-process so that their printed output
 * or log can be captured. seal and open use the same four-byte prefix and symmetric cipher as
 * ConfigSecure, so the tests can build encrypted inis with any expiry date and read back the ones
 * the tools write.
 */
package com.galrotia.pcftc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galrotia.common.crypto.PKCS7.CryptoService;
import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import stubs.PartnerHub;

/** The ini encryption tools and the expiry check they feed, the password rules, Generate and DBInit. */
class ConfigToolsTest {
    /**
     * Meets every password rule tested below, so it serves as the encryption password in every
     * test.
     */
    static final String PASSWORD = "Xy7#kLm2q";
    @TempDir File dir;

    /**
     * status is the child JVM's exit code and output is what it printed.
     */
    record Run(int status, String output) {}

    /** Runs com.galrotia.pcftc.CLASS in a JVM of its own in the temp folder until it ends. */
    Run run(String cls, String... args) throws Exception {
        Process p = TestSupport.jvm(dir, cls, args).start();
        // The output is read to the end before waitFor, so a child that fills the pipe cannot
        // stall both processes.
        String output = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), output);
    }

    /**
     * No mail or expiry settings, so these tests exercise the encryption tools and not a transfer.
     */
    File plainIni() throws Exception {
        return TestSupport.ini(dir, "data_directory=" + dir, "log_directory=" + dir, "client_url=http://localhost:1/fta",
                "client_login=alice", "client_password=secret");
    }

    /** The ini encrypted with PASSWORD as ConfigSecure writes it, but with the given expiry date. */
    static void seal(File ini, LocalDate expires) throws Exception {
        // The expiry line goes after the ini text with no extra newline in front, and it ends in
        // its own newline.
        byte[] clear = (Files.readString(ini.toPath()) + "expirationDate4Password=" + expires + "\n").getBytes();
        byte[] sealed = CryptoUtil.doSymmetricAlgorithm(clear, PASSWORD, Cipher.ENCRYPT_MODE);
        // Writing the prefix first and appending the ciphertext gives the layout that open checks
        // and strips.
        Files.write(ini.toPath(), "ZZZ.".getBytes());
        Files.write(ini.toPath(), sealed, StandardOpenOption.APPEND);
    }

    static String open(File ini, String password) throws Exception {
        byte[] sealed = Files.readAllBytes(ini.toPath());
        // Fails the test if the file does not start with the prefix, which means it was not
        // encrypted.
        assertEquals("ZZZ.", new String(sealed, 0, 4));
        return new String(CryptoUtil.doSymmetricAlgorithm(Arrays.copyOfRange(sealed, 4, sealed.length), password, Cipher.DECRYPT_MODE));
    }

    @Test
    void configSecureRefusesAWeakPasswordAndEncryptsSoThatRunsNeedThePassword() throws Exception {
        File ini = plainIni();
        String clear = Files.readString(ini.toPath());
        // The weak password contains the login alice, so the tool must refuse it.
        Run weak = run("ConfigSecure", "alice7#X", ini.getPath());
        // A refusal ends with status 255, and the ini bytes stay unchanged.
        assertEquals(255, weak.status());
        assertTrue(weak.output().contains(" - " + TestSupport.message("password_contains_fta_login")), weak.output());
        assertEquals(clear, Files.readString(ini.toPath()));

        new ConfigSecure().doConfigSecure(new String[] {PASSWORD, ini.getPath()});
        // ConfigSecure puts a newline before the expiry line, unlike seal; the date is 90 days
        // ahead, as the expiry test below shows.
        assertEquals(clear + "\nexpirationDate4Password=" + PasswordUtil.generateExpirationDateString() + "\n", open(ini, PASSWORD));
        StringWriter log = TestSupport.captureLog();
        // Without -password, an encrypted ini must stop Configure and log a FATAL line.
        assertThrows(Bailout.class, () -> new Configure(TransferTest.args(ini), null));
        assertTrue(log.toString().contains("FATAL " + TestSupport.message("config_encrypted_with_no_password")), log.toString());
        // With the password, the decrypted settings can be read as usual.
        assertEquals("alice", new Configure(TransferTest.args(ini, "-password", PASSWORD), null).config.get("client_login"));
    }

    @Test
    void configViewWritesTheClearIniWithoutItsExpiryLine() throws Exception {
        File ini = plainIni();
        String clear = Files.readString(ini.toPath());
        seal(ini, LocalDate.now().plusDays(30));
        File view = new File(dir, "view.ini");
        Run wrong = run("ConfigView", "Wr0ng#pass", ini.getPath(), view.getPath());
        // A wrong password ends with status 1, and no view file is created.
        assertEquals(1, wrong.status());
        assertTrue(wrong.output().contains("bad encryption password"), wrong.output());
        assertFalse(view.exists());

        ConfigView.main(new String[] {PASSWORD, ini.getPath(), view.getPath()});
        // The view equals the ini before sealing, which shows that only the added expiry line is
        // dropped.
        assertEquals(clear, Files.readString(view.toPath()));
    }

    @Test
    void filterDropsTheExpiryLineWhateverTheLineEnds() throws Exception {
        // Covers LF, CRLF and lone CR; the expiry line has to go whichever ending separates the
        // lines.
        for (String end : new String[] {"\n", "\r\n", "\r"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ConfigViewFilterOutputStream filter = new ConfigViewFilterOutputStream(out)) {
                // The key is given in mixed case, so the match must ignore case; a line with no
                // '=' passes through.
                filter.write(("a=1" + end + "EXPIRATIONdate4password=2020-01-01" + end + "no equals" + end + "b=").getBytes());
                // The last line arrives in two writes with no ending, so the filter must keep a
                // partial line and emit it on close.
                filter.write('2');
            }
            assertEquals("a=1" + end + "no equals" + end + "b=2", out.toString());
        }
    }

    @Test
    void checkConfigSecureExitsWithOneForAnEncryptedIni() throws Exception {
        File ini = plainIni();
        // Status 0 for a plain ini and 1 once it is sealed.
        assertEquals(0, run("CheckConfigSecure", ini.getPath()).status());
        seal(ini, LocalDate.now().plusDays(30));
        assertEquals(1, run("CheckConfigSecure", ini.getPath()).status());
    }

    @Test
    void changePasswordReencryptsWithANewDateAndRefusesAWrongOrWeakOne() throws Throwable {
        File ini = plainIni();
        String clear = Files.readString(ini.toPath());
        seal(ini, LocalDate.now().plusDays(5));
        byte[] sealed = Files.readAllBytes(ini.toPath());
        String newPassword = "Qz8$mPw3r";
        // A wrong old password leaves the file alone and prints this exact line.
        assertEquals("ERROR: Old Password is not valid, password not changed\n",
                TestSupport.printed(() -> ChangePassword.main(new String[] {ini.getPath(), "Wr0ng#pass", newPassword})));
        // The new password has 7 characters, one too few, so its rule message is printed.
        assertEquals(TestSupport.message("password_under_minimum_length") + "\n",
                TestSupport.printed(() -> ChangePassword.main(new String[] {ini.getPath(), PASSWORD, "Qz8$mPw"})));
        // After both refusals the file is byte for byte what seal wrote.
        assertArrayEquals(sealed, Files.readAllBytes(ini.toPath()));

        ChangePassword.main(new String[] {ini.getPath(), PASSWORD, newPassword});
        // The old 5-day date is replaced by a fresh 90-day date under the new password.
        assertEquals(clear + "\nexpirationDate4Password=" + PasswordUtil.generateExpirationDateString() + "\n", open(ini, newPassword));
    }

    @Test
    void expiredIniStopsTheRunAndOneThatExpiresSoonWarnsMailsAndGoesOn() throws Exception {
        PartnerHub hub = new PartnerHub(0, new File(dir, "hub"), "alice:secret", "bob:secret");
        // GreenMail is bound to the fixed port 25 on localhost.
        GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
        hub.start();
        smtp.start();
        try {
            File ini = TestSupport.client(dir, hub, "alice");
            String clear = Files.readString(ini.toPath());
            LocalDate yesterday = LocalDate.now().minusDays(1);
            seal(ini, yesterday);
            StringWriter log = TestSupport.captureLog();
            Configure expired = new Configure(TransferTest.args(ini, "-password", PASSWORD), null);
            // An expiry of yesterday makes process throw before it creates any partner folder.
            assertThrows(Bailout.class, () -> expired.process(2));
            assertTrue(log.toString().contains("FATAL " + TestSupport.message("config_password_expired", yesterday)), log.toString());
            // No tohub/bob folder shows the run stopped before setting up partners.
            assertFalse(new File(dir, "alice/data/tohub/bob").exists());

            // Five days ahead falls inside the ten-day warning window.
            LocalDate soon = LocalDate.now().plusDays(5);
            String warning = "WARN " + TestSupport.message("config_password_expires_soon", soon);
            Files.writeString(ini.toPath(), clear);
            seal(ini, soon);
            new Configure(TransferTest.args(ini, "-password", PASSWORD), null).process(2);
            assertTrue(log.toString().contains(warning), log.toString());
            // The partner folder exists, so the run carried on past the warning.
            assertTrue(new File(dir, "alice/data/tohub/bob").isDirectory());

            // Adding the SMTP server and reporting address is what turns the warning into a mail.
            Files.writeString(ini.toPath(), clear + "smtp_server=localhost\nreporting_address=ops@localhost\n");
            seal(ini, soon);
            new Configure(TransferTest.args(ini, "-password", PASSWORD), null).process(2);
            // Waits up to 5000 ms for one message.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            assertEquals("Partner Connect warning", smtp.getReceivedMessages()[0].getSubject());
        } finally {
            smtp.stop();
            hub.stop();
        }
    }

    @Test
    void expiryDateCountsFromTheStartOfItsDayWithTenDaysOfWarning() {
        LocalDate today = LocalDate.now();
        int expired = PasswordUtil.PASSWORD_EXPIRED, soon = PasswordUtil.PASSWORD_EXPIRES_SOON, far = PasswordUtil.PASSWORD_NOT_EXPIRED;
        // A date of today already counts as expired, since expiry is measured from the start of
        // that day.
        assertEquals(expired, PasswordUtil.isPasswordExpired(today.toString()));
        assertEquals(soon, PasswordUtil.isPasswordExpired(today.plusDays(1).toString()));
        // Days 1 to 10 ahead warn, and day 11 is not yet due.
        assertEquals(soon, PasswordUtil.isPasswordExpired(today.plusDays(10).toString()));
        assertEquals(far, PasswordUtil.isPasswordExpired(today.plusDays(11).toString()));
        // A blank date counts as not expired, but an unparseable one counts as expired.
        assertEquals(far, PasswordUtil.isPasswordExpired(" "));
        assertEquals(expired, PasswordUtil.isPasswordExpired("never"));
        // New expiry dates are always 90 days after today.
        assertEquals(today.plusDays(90).toString(), PasswordUtil.generateExpirationDateString());
    }

    @Test
    void passwordRulesNameEveryBrokenRule() {
        L7dLogger logger = new L7dLogger(LogManager.getRootLogger());
        // Messages resolve from the PCFTC bundle, so they can be compared with
        // TestSupport.message.
        logger.setResourceBundle(ResourceBundle.getBundle("PCFTC"));
        // A single entry marks a valid password; further entries name the rules it breaks, in the
        // order the messages appear.
        String[][] cases = {
            {PASSWORD}, {"Passw0rd"}, {"Xy#dcba7"},
            {"Xy7#", "password_under_minimum_length"},
            {"Xy7#kLm2qRt5%wZ9", "password_over_maximum_length"},
            {"xykmlqrz", "password_not_enough_character_categories"},
            {"Xy7# kLm2", "password_contains_whitespace_character"},
            {"Xy7#\tkLm2", "password_contains_control_character"},
            {"Xy7#kLm2\u20ac", "password_contains_unknown_character"},
            {"Xabcd7#q", "password_contains_alphabetic_sequence"},
            {"Xy#7890q", "password_contains_numeric_sequence"},
            {"Xqwerasdf7#", "password_contains_keyboard_sequence"},
            {"7#ALICE9x", "password_contains_fta_login"},
            {"x9#Secret", "password_contains_fta_password"},
            {"Xy7#aAaA", "password_contains_single_char_sequence"},
            {"ab", "password_under_minimum_length", "password_not_enough_character_categories"},
        };
        for (String[] c : cases) {
            // For {"ab", min, categories} the expected value is the min message, then "; ", then
            // the categories message; a valid password expects null.
            String expected = c.length == 1 ? null : String.join("; ",
                    Arrays.stream(c, 1, c.length).map(TestSupport::message).toArray(String[]::new));
            assertEquals(expected, PasswordUtil.validatePassword(logger, c[0], "alice", "secret"), c[0]);
        }
    }

    @Test
    void generatePrintsAHiddenPasswordThatDecPassReadsBack() throws Throwable {
        String out = TestSupport.printed(() -> Generate.main(new String[] {"kspass"}));
        // Picks the KEYSTORE_PASSWORD line whose value starts with "ZZ.".
        String line = out.lines().filter(l -> l.startsWith("KEYSTORE_PASSWORD=ZZ.")).findFirst().orElseThrow();
        String hidden = line.substring("KEYSTORE_PASSWORD=".length());
        assertFalse(hidden.contains("kspass"));
        // decPass must turn the hidden value back into the password given to Generate.
        assertEquals("kspass", new String(new CryptoService().decPass(hidden)));
    }

    @Test
    void dbInitConvertsAnIntegerKeyedHistoryKeepingItsRows() throws Exception {
        String url = "jdbc:derby:" + new File(dir, "db/PartnerConnectDB").getAbsolutePath();
        Properties user = new Properties();
        user.setProperty("user", "partnerconnect");
        try (Connection c = DriverManager.getConnection(url + ";create=true", user)) {
            // The table is created with TRAN_KEY as INTEGER, and DBInit has to widen that column.
            c.createStatement().execute("create table PCR_FILE_HIST (TRAN_KEY INTEGER NOT NULL, FILE_NAME VARCHAR(256) NOT NULL, "
                    + "SENDER VARCHAR(64) NOT NULL, RECEIVER VARCHAR(64), DIRECTION INTEGER NOT NULL, TRAN_KEY_PARENT BIGINT, "
                    + "DATE TIMESTAMP NOT NULL, CONSTRAINT PK_PCR_FILE_HIST PRIMARY KEY (TRAN_KEY, DIRECTION))");
            c.createStatement().execute("insert into PCR_FILE_HIST values (42, 'old.txt', 'alice', 'bob', 1, null, CURRENT_TIMESTAMP)");
        }
        // Embedded Derby lets only one JVM open a database, so it is shut down before DBInit opens
        // it in the child JVM.
        shutdown(url);
        // createNewFile returning true confirms the marker was absent and now exists for DBInit's
        // run.
        assertTrue(new File(dir, "db/dbCreated.tmp").createNewFile());

        Run init = run("db.DBInit");
        assertEquals(0, init.status(), init.output());
        // DBInit prints the path of the database it worked on.
        assertTrue(init.output().contains("db" + File.separator + "PartnerConnectDB"), init.output());
        try (Connection c = DriverManager.getConnection(url, user)) {
            ResultSet type = c.createStatement().executeQuery("select columndatatype from sys.syscolumns where columnname = 'TRAN_KEY'");
            assertTrue(type.next());
            // Derby reports the type with qualifiers such as NOT NULL, so only the prefix is
            // checked.
            assertTrue(type.getString(1).startsWith("BIGINT"), type.getString(1));
            ResultSet row = c.createStatement().executeQuery("select TRAN_KEY, FILE_NAME from PCR_FILE_HIST");
            assertTrue(row.next());
            // The row survives the conversion, key and name unchanged.
            assertEquals("42 old.txt", row.getLong(1) + " " + row.getString(2));
        }
        // Shuts down again so that the engine releases the files in the temp folder.
        shutdown(url);
    }

    static void shutdown(String url) {
        try {
            // Any SQLException is swallowed, including one that is not the shutdown notice.
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shutdown as an SQLException
        }
    }
}

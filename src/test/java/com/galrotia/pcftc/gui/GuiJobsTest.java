/*
 * Drives the SWT program FileTransferGUI through its windows the way a user would, using the
 * static Robot helpers to find shells and buttons, click, answer message boxes and wait. It runs
 * against one PartnerHub shared by every test, with the logins me, ACME and GLOBEX. Most tests
 * write a configured ini into their own temporary folder, open the main window through mainWindow
 * and run a Window script on one tab, menu or dialog. They then check the files on disk, the hub's
 * folders under hubData and the rows the tables show. Widget reads and writes go through ui, and
 * waits for background work go through await.
 */
package com.galrotia.pcftc.gui;

import static com.galrotia.pcftc.gui.Robot.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.pcftc.PasswordUtil;
import com.galrotia.pcftc.TestSupport;
import com.galrotia.pcftc.db.DBInit;
import com.galrotia.pcftc.db.FileHistory;
import com.galrotia.pcftc.db.FileHistoryManager;
import com.galrotia.pcftc.gui.config.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PartnerHub;

/** Each of the desktop GUI's jobs, run as a user would against the hub stand-in. */
class GuiJobsTest {
    /**
     * Config encryption passwords: a later test shows abcd1234 being refused, while these two are
     * accepted as the first and the changed password.
     */
    static final String PASSWORD = "Kx7#mRw2Lp", NEW_PASSWORD = "Tq4!vNz8Hs";
    /**
     * Static so that the hub, started once for the class, keeps one data folder across all its
     * tests.
     */
    @TempDir static File hubData;
    static PartnerHub hub;

    /**
     * The part of a test that runs once the main window is up; it is given the program object and
     * that window's shell.
     */
    interface Window { void run(FileTransferGUI gui, Shell main) throws Exception; }

    @BeforeAll
    static void startHub() throws Exception {
        // me:mypass is the login that ini writes, so ACME and GLOBEX are the partners the tables
        // list, shown as ACME(0) and GLOBEX(0) while their folders are empty.
        hub = new PartnerHub(0, hubData, "me:mypass", "ACME:acme", "GLOBEX:globex");
        hub.start();
    }

    @AfterAll
    static void stopHub() {
        hub.stop();
    }

    /** A configured ini (gui.initialized) with its data and logs in dir, and more settings. */
    static File ini(File dir, String... more) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(more));
        for (String line : new String[] {"client_url=http://localhost:" + hub.port() + "/fta", "client_login=me",
                "client_password=mypass", "data_directory=" + dir, "log_directory=" + dir, "gui.initialized=true"}) {
            // A default is added only when no given line starts with the same key and equals sign:
            // ini(dir, "data_directory=/x") keeps /x and drops data_directory=dir, since the
            // prefix compared is "data_directory=".
            if (lines.stream().noneMatch(l -> l.startsWith(line.substring(0, line.indexOf('=') + 1)))) lines.add(line);
        }
        return TestSupport.ini(dir, lines.toArray(new String[0]));
    }

    static FileTransferGUI gui(File ini) {
        FileTransferGUI gui = new FileTransferGUI();
        // Only the arguments are parsed here; each caller decides whether to load the config and
        // build the main window or to run doGUI.
        gui.parseArguments(new String[] {"-config", ini.getPath()});
        return gui;
    }

    static void mainWindow(File ini, Window script) throws Throwable {
        // No start-up dialogs are expected, so the startup script does nothing.
        mainWindow(ini, () -> { }, script);
    }

    /** Starts the program on a configured ini: its start-up dialogs, Configure, then the main window. */
    static void mainWindow(File ini, Script startup, Window script) throws Throwable {
        FileTransferGUI gui = gui(ini);
        play(() -> {
            // The first block loads the config and builds the main window; the second drives them,
            // first answering any start-up dialogs such as the config password prompt.
            gui.loadConfig();
            gui.createMainWindow();
        }, () -> {
            startup.run();
            Shell main = shell("Galrotia PartnerConnect - me");
            script.run(gui, main);
            // A script may end the program itself, as the tray test does by disposing the display,
            // so the window is disposed here only while the display lives.
            if (!display.isDisposed()) ui(() -> { main.dispose(); return null; });
        });
    }

    static File file(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static String decrypt(File ini, String password) throws Exception {
        byte[] bytes = Files.readAllBytes(ini.toPath());
        // An encrypted ini begins with the four characters ZZZ., and the rest is the ciphertext
        // that doSymmetricAlgorithm decrypts with the password.
        assertEquals("ZZZ.", new String(bytes, 0, 4));
        return new String(CryptoUtil.doSymmetricAlgorithm(Arrays.copyOfRange(bytes, 4, bytes.length), password, Cipher.DECRYPT_MODE));
    }

    static List<String> rows(Table table) throws Exception {
        // Sorted so that checks don't depend on the table's order; inOrder is used where the order
        // itself is under test.
        return inOrder(table).stream().sorted().toList();
    }

    /** The rows' first column in table order. */
    static List<String> inOrder(Table table) throws Exception {
        return ui(() -> Arrays.stream(table.getItems()).map(TableItem::getText).toList());
    }

    /** Noon on a Monday and on the Friday after it, whose date texts sort the other way round. */
    static final long MONDAY = java.time.Instant.parse("2026-01-05T12:00:00Z").toEpochMilli(), FRIDAY = MONDAY + 4 * 86400000L;

    static int index(Table table, String row) throws Exception {
        return ui(() -> {
            // The lookup runs through ui, and a missing row fails the test with the row's name
            // instead of passing -1 on to select.
            for (int i = 0; i < table.getItemCount(); i++) if (table.getItem(i).getText().equals(row)) return i;
            throw new AssertionError("no row " + row);
        });
    }

    static void pick(Table table, String row) throws Exception {
        select(table, index(table, row));
    }

    static void type(Text text, String value) throws Exception {
        ui(() -> { text.setText(value); return null; });
    }

    /** Fills the text fields of a window in order and clicks its OK. */
    static Shell enter(String title, String... values) throws Exception {
        Shell shell = shell(title);
        List<Text> fields = all(shell, Text.class);
        // Values go to the Text fields in the order all finds them, so enter("Change Password",
        // old, new, new) fills three fields.
        for (int i = 0; i < values.length; i++) type(fields.get(i), values[i]);
        click(button(shell, "OK"));
        // The shell is returned so that a caller can wait for it to close, as the password change
        // does.
        return shell;
    }

    /** Waits for a tab's progress window to show its last line, closes it and gives back its output. */
    static String progress(Control tab, String title, String last) throws Exception {
        Shell shell = shell(title);
        Text output = all(shell, Text.class).get(0);
        // First the output must show the last line, then System.out must be the console stream
        // again, which the label ties to the end of the work thread; only then is the full text
        // read.
        await(title + " " + last, () -> output.getText().contains(last));
        await("end of the work thread", () -> System.out == console);
        String text = ui(output::getText);
        click(button(shell, "OK"));
        // The helper returns only once the tab's parent folder is enabled again, so later clicks
        // reach an enabled tab.
        await("tabs enabled again", () -> tab.getParent().getEnabled());
        return text;
    }

    /** Types a value into the options tree's row for key, as a click on the row and typing do. */
    static void edit(Tree tree, String key, String value) throws Exception {
        ui(() -> {
            // Rows are found by their fieldKey data, not by the text they show.
            TreeItem row = find(tree.getItems(), key);
            tree.setSelection(row);
            // MouseUp on the selected row brings up the tree's Text editor; each visible editor
            // gets the value and then FocusOut, as leaving the field would send.
            tree.notifyListeners(SWT.MouseUp, new Event());
            for (Control c : tree.getChildren()) {
                if (c instanceof Text && c.isVisible()) {
                    ((Text) c).setText(value);
                    c.notifyListeners(SWT.FocusOut, new Event());
                }
            }
            return null;
        });
    }

    static TreeItem find(TreeItem[] items, String key) {
        for (TreeItem item : items) {
            // Depth-first: a row's own key is checked before its children, and null comes back
            // when no row at any depth has the key.
            TreeItem found = key.equals(item.getData("fieldKey")) ? item : find(item.getItems(), key);
            if (found != null) return found;
        }
        return null;
    }

    static void saveOptions(Shell options) throws Exception {
        click(button(options, "Save"));
        // Save answers with two message boxes in turn, an SMTP warning and then the success text,
        // each closed with OK.
        assertTrue(answer(SWT.OK).startsWith("SMTP Configuration Warning"));
        assertEquals("Configuration Success: Configuration verified.", answer(SWT.OK));
    }

    @Test
    void startRunsTheFirstRunOptionsThenConfiguresAndOpensTheFourTabs(@TempDir File dir) throws Throwable {
        File ini = new File(dir, "PCFTC.ini");
        // With no ini file at all, doGUI opens PartnerConnect Options; Cancel closes it, and the
        // display must still be undisposed.
        play(() -> { gui(ini).doGUI(display); assertFalse(display.isDisposed()); }, () -> click(button(shell("PartnerConnect Options"), "Cancel")));
        FileTransferGUI gui = gui(ini);
        play(() -> gui.doGUI(display), () -> {
            Shell options = shell("PartnerConnect Options");
            Tree tree = all(options, Tree.class).get(0);
            click(button(options, "..."));
            // The ... button opens a GTK folder chooser, found by its widget class and answered
            // through respond, after which the data_directory cell must still be empty.
            long chooser = await("folder chooser", () -> dialog("GtkFileChooserDialog"));
            choosers.add(chooser);
            ui(() -> { respond(chooser, -6); return null; });
            assertEquals("", ui(() -> find(tree.getItems(), "data_directory").getText(1)));
            // The connection and folder settings are typed into their rows one by one, and then
            // Save verifies them.
            edit(tree, "client_url", "http://localhost:" + hub.port() + "/fta");
            edit(tree, "client_login", "me");
            edit(tree, "client_password", "mypass");
            edit(tree, "data_directory", dir.getPath());
            edit(tree, "log_directory", dir.getPath());
            saveOptions(options);
            Shell main = shell("Galrotia PartnerConnect - me");
            assertEquals("[Send Files, Receive Files, Sent Archive, History]", ui(() ->
                    Arrays.toString(Arrays.stream(all(main, TabFolder.class).get(0).getItems()).map(TabItem::getText).toArray())));
            // The partner list holds the hub's other traders, each with 0 files, and not the login
            // me.
            assertEquals(List.of("ACME(0)", "GLOBEX(0)"), rows(all(main, Table.class).get(0)));
            ui(() -> { main.dispose(); return null; });
        });
        // After the window closes, the ini records gui.initialized=true and the partner folders
        // exist, fromhub/GLOBEX among them.
        assertTrue(read(ini).contains("gui.initialized=true"), read(ini));
        assertTrue(new File(dir, "fromhub/GLOBEX").isDirectory());
        // A second start on the same ini must open no options window.
        mainWindow(ini, (again, main) -> assertFalse(ui(() -> Arrays.stream(display.getShells()).anyMatch(s -> s.getText().equals("PartnerConnect Options")))));
    }

    @Test
    void sendTabFillsTheOutboxAndSendsWithProgressAndCancel(@TempDir File dir) throws Throwable {
        File a = file(dir, "pick/a.txt", "alpha");
        file(dir, "folder/b.txt", "beta");
        file(dir, "folder/c.txt", "gamma");
        mainWindow(ini(dir), (gui, main) -> {
            Table partners = all(gui.m_sendTab, Table.class).get(0), files = all(gui.m_sendTab, Table.class).get(1);
            pick(partners, "ACME(0)");
            click(button(gui.m_sendTab, "Add Files"));
            choose(a);
            click(button(gui.m_sendTab, "Add Directory"));
            choose(new File(dir, "folder"));
            // Add Files gives a.txt and Add Directory gives b.txt and c.txt, so three rows are
            // awaited.
            await("three files", () -> rows(files).size() == 3);
            pick(files, "b.txt");
            // Once confirmed, Remove deletes the file itself from tohub/ACME, not just its row.
            click(button(gui.m_sendTab, "Remove"));
            assertEquals("Confirmation: Delete the selected files from the directory?", answer(SWT.OK));
            await("b.txt removed", () -> !new File(dir, "tohub/ACME/b.txt").exists());

            click(button(gui.m_sendTab, "Send"));
            // Send first asks for confirmation naming the receiver, then opens the Sending window,
            // which is read until Send Completed.
            assertTrue(answer(SWT.OK).contains("to receiver: 'ACME'"));
            progress(gui.m_sendTab, "Sending", "Send Completed.");
            assertEquals("alpha", read(new File(hubData, "ACME/inbox/me/a.txt")));
            assertTrue(new File(hubData, "ACME/inbox/me/c.txt").isFile() && new File(dir, "tohubarchive/ACME/a.txt").isFile());

            try (RandomAccessFile big = new RandomAccessFile(new File(dir, "tohub/ACME/big.bin"), "rw")) {
                // 300L << 20 sets a length of 314572800 bytes, 300 MB, so the send is still
                // running when Cancel is clicked.
                big.setLength(300L << 20);
            }
            click(button(gui.m_sendTab, "Send"));
            answer(SWT.OK);
            click(button(shell("Sending"), "Cancel"));
            String output = progress(gui.m_sendTab, "Sending", "SEND FAILED.");
            // Cancel ends the send with SEND FAILED, and the abort message appears exactly once,
            // as the first and last index of aborted are equal.
            assertTrue(output.contains("Transfer aborted by user") && output.indexOf("aborted") == output.lastIndexOf("aborted"), output);
            assertFalse(new File(hubData, "ACME/inbox/me/big.bin").exists());
            click(button(gui.m_sendTab, "Clear"));
            // Clear asks once and then deletes every file left in the outbox, big.bin with it.
            assertEquals("Confirmation: Delete all files from the directory?", answer(SWT.OK));
            await("outbox cleared", () -> !new File(dir, "tohub/ACME/big.bin").exists());
        });
    }

    @Test
    void receiveTabRetrievesShowsNewFilesMovesAndCopiesAndReportsAFailedRetrieve(@TempDir File dir) throws Throwable {
        file(hubData, "me/inbox/ACME/r1.txt", "one");
        file(hubData, "me/inbox/ACME/r2.txt", "two");
        File ini = ini(dir);
        mainWindow(ini, (gui, main) -> {
            Table partners = all(gui.m_receiveTab, Table.class).get(0), files = all(gui.m_receiveTab, Table.class).get(1);
            click(button(gui.m_receiveTab, "Retrieve Files"));
            progress(gui.m_receiveTab, "Querying ExampleCorp for Files", "Receive Completed.");
            // After the retrieve, ACME shows 2 files and is drawn in bold for its new files.
            await("ACME in bold", () -> partners.getItem(index(partners, "ACME(2)")).getFont().getFontData()[0].getStyle() == SWT.BOLD);
            String shown = ui(() -> (String) partners.getSelection()[0].getData("BUSN_NAME"));
            // The file table lists whichever partner is selected, read from its BUSN_NAME data, so
            // it is compared with that partner's fromhub folder.
            assertEquals(Arrays.stream(new File(dir, "fromhub/" + shown).listFiles(File::isFile)).map(File::getName).sorted().toList(), rows(files));
            new File(dir, "fromhub/ACME/r1.txt").setLastModified(FRIDAY);
            new File(dir, "fromhub/ACME/r2.txt").setLastModified(MONDAY);
            pick(partners, "ACME(2)");
            click(ui(() -> files.getColumn(2)));
            // Clicking column 2's header puts Monday's r2 before Friday's r1; since the date texts
            // sort the other way round, this shows that the sort goes by time.
            assertEquals(List.of("r2.txt", "r1.txt"), inOrder(files));
            pick(files, "r1.txt");
            click(button(gui.m_receiveTab, "Move"));
            new File(dir, "pick").mkdir();
            choose(new File(dir, "pick"));
            // Move takes the selected file out of fromhub/ACME into the chosen folder, while Copy
            // below leaves the original in place.
            await("r1 moved", () -> new File(dir, "pick/r1.txt").isFile() && !new File(dir, "fromhub/ACME/r1.txt").exists());
            pick(files, "r2.txt");
            click(button(gui.m_receiveTab, "Copy"));
            new File(dir, "copy").mkdir();
            choose(new File(dir, "copy"));
            await("r2 copied", () -> new File(dir, "copy/r2.txt").isFile() && new File(dir, "fromhub/ACME/r2.txt").isFile());

            Files.write(ini.toPath(), read(ini).replace("client_password=mypass", "client_password=wrong").getBytes());
            click(button(gui.m_receiveTab, "Retrieve Files"));
            String failed = progress(gui.m_receiveTab, "Querying ExampleCorp for Files", "RECEIVE FAILED.");
            // With the password changed in the ini between retrieves, the run fails and the
            // refusal is reported exactly once.
            assertEquals(failed.indexOf("refused"), failed.lastIndexOf("refused"), failed);

            // The progress window closed before the receive ends; the receive goes on alone.
            Files.write(ini.toPath(), read(ini).replace("client_password=wrong", "client_password=mypass").getBytes());
            try (RandomAccessFile big = new RandomAccessFile(new File(hubData, "me/inbox/ACME/big.bin"), "rw")) {
                big.setLength(200L << 20);
            }
            // A 200L << 20 byte file, 209715200 bytes, leaves time to close the progress window
            // while the receive still runs.
            click(button(gui.m_receiveTab, "Retrieve Files"));
            Shell receiving = shell("Querying ExampleCorp for Files");
            ui(() -> { receiving.close(); return null; });
            // The wait ends only when the whole file has arrived and System.out is the console
            // again, so the work thread finished after its window was gone.
            await("big.bin received", () -> new File(dir, "fromhub/ACME/big.bin").length() == 200L << 20 && System.out == console);
        });
    }

    @Test
    void archiveTabListsPartnersAndListsAndMovesAndDeletes(@TempDir File dir) throws Throwable {
        file(dir, "tohubarchive/ACME/old.txt", "old");
        file(dir, "tohubarchive/GLOBEX/fri.txt", "f").setLastModified(FRIDAY);
        file(dir, "tohubarchive/GLOBEX/mon.txt", "m").setLastModified(MONDAY);
        // With its manifest and its dltohub folder, BOTH_PARTNERS is expected as one row beside
        // the partners, its archive under dltohubarchive.
        file(dir, "dltohubarchive/BOTH_PARTNERS/wide.txt", "wide");
        file(dir, "dlmanifests/BOTH_PARTNERS.mfs", "ACME\nGLOBEX\n");
        new File(dir, "dltohub/BOTH_PARTNERS").mkdirs();
        mainWindow(ini(dir), (gui, main) -> {
            Table partners = all(gui.m_archiveTab, Table.class).get(0), files = all(gui.m_archiveTab, Table.class).get(1);
            TabFolder tabs = all(main, TabFolder.class).get(0);
            // Tab 2 is Sent Archive, the third of the four tabs.
            ui(() -> { tabs.setSelection(2); return null; });
            // Each row carries its file count: one file each for ACME and the list, two for
            // GLOBEX.
            assertEquals(List.of("ACME(1)", "BOTH_PARTNERS(1)", "GLOBEX(2)"), rows(partners));
            pick(partners, "GLOBEX(2)");
            click(ui(() -> files.getColumn(2)));
            assertEquals(List.of("mon.txt", "fri.txt"), inOrder(files));
            Label tipTitle = ui(() -> {
                Rectangle row = partners.getItem(index(partners, "BOTH_PARTNERS(1)")).getBounds();
                Event hover = new Event();
                hover.x = row.x + 5;
                hover.y = row.y + 5;
                // A MouseHover 5 pixels inside the list's row brings up the tooltip shell, whose
                // first child is the Label with the title.
                partners.notifyListeners(SWT.MouseHover, hover);
                return (Label) Arrays.stream(display.getShells()).filter(t -> t.isVisible() && t.getText().equals("Tooltip")).findFirst().get().getChildren()[0];
            });
            // The title label must be at least as wide as its preferred width, so the list name
            // isn't cut off.
            assertTrue(ui(() -> tipTitle.getSize().x >= tipTitle.computeSize(SWT.DEFAULT, SWT.DEFAULT).x));
            pick(partners, "BOTH_PARTNERS(1)");
            pick(files, "wide.txt");
            click(button(gui.m_archiveTab, "Move"));
            new File(dir, "moved").mkdir();
            choose(new File(dir, "moved"));
            // Moving a file out of a list's archive removes it from dltohubarchive/BOTH_PARTNERS.
            await("moved", () -> new File(dir, "moved/wide.txt").isFile() && !new File(dir, "dltohubarchive/BOTH_PARTNERS/wide.txt").exists());
            pick(partners, "ACME(1)");
            pick(files, "old.txt");
            // Delete removes old.txt from tohubarchive/ACME with no confirmation box answered.
            click(button(gui.m_archiveTab, "Delete"));
            await("deleted", () -> !new File(dir, "tohubarchive/ACME/old.txt").exists());
        });
    }

    @Test
    void historyTabShowsSentAndReceivedAndOpensTheWorkspace(@TempDir File dir) throws Throwable {
        File launched = new File(dir, "launched.txt");
        // XDG_DATA_HOME comes from the environment, and the two files written under it make
        // testbrowser.desktop the handler for http links.
        File apps = new File(System.getenv("XDG_DATA_HOME"), "applications");
        file(apps, "mimeapps.list", "[Default Applications]\nx-scheme-handler/http=testbrowser.desktop\n");
        // The handler's command writes the URL it gets as %u, passed to sh as $1, into
        // launched.txt, so the test can read what the program opened.
        file(apps, "testbrowser.desktop", "[Desktop Entry]\nType=Application\nName=Test browser\nMimeType=x-scheme-handler/http;\n"
                + "Exec=sh -c 'echo \"$1\" > " + launched + "' sh %u\n");
        // nanoTime gives ids unlikely to match rows that earlier tests stored, and received is one
        // more, so the two rows differ.
        long sent = System.nanoTime(), received = sent + 1;
        new DBInit();
        new FileHistoryManager().createAndStoreFileHistory(sent, "out.txt", "me", "ACME", FileHistory.DIRECTION_SEND, null);
        new FileHistoryManager().createAndStoreFileHistory(received, "in.txt", "GLOBEX", "me", FileHistory.DIRECTION_RECEIVE, null);
        // The workspace_ settings give the URL root and the login, password and domain that end up
        // in the credential.
        mainWindow(ini(dir, "workspace_url_root=http://localhost:1/ws", "workspace_login=wl", "workspace_password=wp", "workspace_domain=wd"), (gui, main) -> {
            Table history = all(gui.m_historyTab, Table.class).get(0);
            assertTrue(ui(() -> {
                List<String> found = new ArrayList<>();
                // Each row is joined from columns 0, 2, 3 and 4: the id, the direction word, the
                // file name and the partner.
                for (TableItem i : history.getItems()) found.add(i.getText(0) + " " + i.getText(2) + " " + i.getText(3) + " " + i.getText(4));
                return found.contains(sent + " Sent out.txt ACME") && found.contains(received + " Received in.txt GLOBEX");
            }));
            ui(() -> {
                for (int i = 0; i < history.getItemCount(); i++) if (history.getItem(i).getText(0).equals("" + sent)) history.setSelection(i);
                // Selecting the sent row and sending a double-click opens its transaction in the
                // workspace through the default browser.
                history.notifyListeners(SWT.MouseDoubleClick, new Event());
                return null;
            });
            String url = await("launched workspace", () -> launched.isFile() ? read(launched).trim() : null);
            assertTrue(url.startsWith("http://localhost:1/ws/controller?action=AUTOLOGIN&CREDENTIAL=")
                    && url.endsWith("&NEXT_ACTION=REPORTING-SUBMIT_SINGLE_SEARCH&TRAN_PKEY=" + sent + "&PREVIOUS=REPORTING-SINGLE_SEARCH"), url);
            String credential = java.net.URLDecoder.decode(url.replaceAll(".*CREDENTIAL=([^&]*).*", "$1"), "UTF-8");
            // The credential is URL-decoded, then Base64-decoded, and begins with login, password
            // and domain joined by colons.
            assertTrue(new String(Base64.getDecoder().decode(credential)).startsWith("wl:wp:wd:"));
        });
    }

    @Test
    void distributionListsAreCreatedEditedCopiedValidatedAndDeleted(@TempDir File dir) throws Throwable {
        File ini = ini(dir);
        mainWindow(ini, (gui, main) -> {
            menu(main, "File", "Manage Distribution Lists");
            Shell manage = shell("Manage Distribution Lists");
            Table lists = all(manage, Table.class).get(0);
            click(button(manage, "Create"));
            Shell create = shell("Create Distribution List");
            // All partner rows of the create window are checked before its name field gets BOTH
            // and OK is clicked.
            ui(() -> { for (TableItem i : all(create, Table.class).get(0).getItems()) i.setChecked(true); return null; });
            enter("Create Distribution List", "BOTH");
            assertEquals("Success: The distribution list was successfully added.", answer(SWT.OK));
            // The manifest holds one partner per line, and sorting keeps the check free of the
            // order in which they are written.
            assertEquals(List.of("ACME", "GLOBEX"), Files.readAllLines(new File(dir, "dlmanifests/BOTH.mfs").toPath()).stream().sorted().toList());
            assertTrue(new File(dir, "dltohub/BOTH").isDirectory());

            // Row 0 is BOTH, the only list so far.
            select(lists, 0);
            click(button(manage, "Validate"));
            assertEquals("Validation Success: The DL was successfully validated.", answer(SWT.OK));

            click(button(manage, "Edit"));
            Shell edit = shell("Edit Distribution List");
            ui(() -> { for (TableItem i : all(edit, Table.class).get(0).getItems()) i.setChecked(i.getText().equals("ACME")); return null; });
            click(button(edit, "OK"));
            // Keeping only ACME brings up a question about a list with one receiver, and YES keeps
            // the change.
            assertTrue(answer(SWT.YES).contains("only one receiver"));
            assertEquals("Success: The distribution list was successfully updated.", answer(SWT.OK));
            assertEquals(List.of("ACME"), Files.readAllLines(new File(dir, "dlmanifests/BOTH.mfs").toPath()));

            select(lists, 0);
            click(button(manage, "Copy"));
            enter("Create Distribution List", "COPY");
            // The copy goes through the same Create window and ends up with BOTH's single member.
            answer(SWT.YES);
            answer(SWT.OK);
            assertEquals(List.of("ACME"), Files.readAllLines(new File(dir, "dlmanifests/COPY.mfs").toPath()));
            await("two lists", () -> lists.getItemCount() == 2);

            // The table order of BOTH and COPY isn't relied on; the row whose column 1 reads COPY
            // is selected.
            ui(() -> { lists.setSelection(lists.getItem(0).getText(1).equals("COPY") ? 0 : 1); return null; });
            click(button(manage, "Delete"));
            assertTrue(answer(SWT.OK).contains("remove the distribution list: COPY"));
            assertEquals("Remove DL: The DL was successfully removed.", answer(SWT.OK));
            // Delete removes both the manifest and the dltohub folder of the list.
            assertFalse(new File(dir, "dlmanifests/COPY.mfs").exists() || new File(dir, "dltohub/COPY").exists());

            Files.write(ini.toPath(), read(ini).replace("client_password=mypass", "client_password=wrong").getBytes());
            select(lists, 0);
            click(button(manage, "Validate"));
            // With the wrong password in the ini, Validate gets no ListTraders answer and shows a
            // SOAP error.
            assertEquals("SOAP Error: No response to ListTraders request", answer(SWT.OK));
            new File(dir, "dltohub/BOTH").delete();
            click(button(manage, "OK"));
            // Once the manage window closes, the send tab lists BOTH again, with 0 files, since
            // its folder was removed.
            await("list in the send tab, empty once its folder is gone", () -> rows(all(gui.m_sendTab, Table.class).get(0)).contains("BOTH(0)"));
        });
    }

    @Test
    void partnerConnectOptionsSaveToTheIniAndConfigureTheNewDataDirectory(@TempDir File dir) throws Throwable {
        File old = new File(dir, "old"), moved = new File(dir, "new");
        for (String partner : new String[] {"ACME", "GLOBEX"}) {
            // Only the new folder holds archived and received files, one per partner and named
            // after it, so the tabs show which directory was read.
            file(moved, "tohubarchive/" + partner + "/" + partner + ".txt", "sent");
            file(moved, "fromhub/" + partner + "/" + partner + ".txt", "received");
        }
        file(old, "dlmanifests/BOTH.mfs", "ACME\nGLOBEX\n");
        new File(old, "dltohub/BOTH").mkdirs();
        File ini = ini(dir, "data_directory=" + old);
        mainWindow(ini, (gui, main) -> {
            TabFolder tabs = all(main, TabFolder.class).get(0);
            // The archive tab is shown before the change, so its refreshed list is checked below.
            ui(() -> { tabs.setSelection(2); return null; });
            menu(main, "Options", "PartnerConnect Options");
            Shell options = shell("PartnerConnect Options");
            edit(all(options, Tree.class).get(0), "data_directory", moved.getPath());
            saveOptions(options);
            await("options closed", options::isDisposed);
            assertTrue(read(ini).contains("data_directory=" + moved));
            // After saving, the new folder has tohub/ACME and dltohub/BOTH, and BOTH.mfs has been
            // carried over unchanged from the old one.
            assertTrue(new File(moved, "tohub/ACME").isDirectory() && new File(moved, "dltohub/BOTH").isDirectory());
            assertEquals("ACME\nGLOBEX\n", read(new File(moved, "dlmanifests/BOTH.mfs")));
            assertEquals(List.of("ACME(0)", "BOTH(0)", "GLOBEX(0)"), rows(all(gui.m_sendTab, Table.class).get(0)));
            // The shown archive lists the files of the partner it selects; the receive tab selects none.
            Table archived = all(gui.m_archiveTab, Table.class).get(0);
            assertEquals(List.of(ui(() -> archived.getSelection()[0].getData("BUSN_NAME")) + ".txt"), rows(all(gui.m_archiveTab, Table.class).get(1)));
            ui(() -> { tabs.setSelection(1); return null; });
            click(button(gui.m_receiveTab, "Select All"));
            click(button(gui.m_receiveTab, "Move"));
            choose(dir);
            // Select All in the receive tab with no partner selected, then Move, ends in an error
            // rather than a move.
            assertEquals("Copy Error: You must select a partner.", answer(SWT.OK));
        });
    }

    @Test
    void encryptionOptionsAreSavedAndAFileThatFailsDecryptionOpensTheErrorDialog(@TempDir File dir) throws Throwable {
        // The keyring is an empty file and sealed.pgp holds no PGP data, so decrypting it on
        // receive has to fail.
        File keyring = file(dir, "secring.gpg", "");
        file(hubData, "me/inbox/GLOBEX/sealed.pgp", "not really encrypted");
        File ini = ini(dir);
        mainWindow(ini, (gui, main) -> {
            menu(main, "Options", "Encryption Options");
            Shell options = shell("Encryption Options");
            List<Combo> combos = all(options, Combo.class);
            List<Text> texts = all(options, Text.class);
            // Combo 0 picks the partner and combo 4 the decryption type, while text fields 5 and 6
            // get the keyring path and its password.
            choose(combos.get(0), "GLOBEX");
            choose(combos.get(4), "PGP");
            type(texts.get(5), keyring.getPath());
            type(texts.get(6), "secret");
            // asyncExec queues the MouseDown on the UI thread without waiting for it, then ACME is
            // chosen; the program asks whether to change the partner, and NO keeps GLOBEX with its
            // keyring path.
            display.asyncExec(() -> combos.get(0).notifyListeners(SWT.MouseDown, new Event()));
            choose(combos.get(0), "ACME");
            assertTrue(answer(SWT.NO).contains("change your partner"));
            assertEquals("GLOBEX " + keyring, ui(() -> combos.get(0).getText() + " " + texts.get(5).getText()));
            click(button(options, "Save"));
            assertEquals("Success: Encryption settings successfully saved", answer(SWT.OK));
            click(button(options, "Exit"));
            // Saved settings are keyed by partner, as receive_decrypt_type.GLOBEX and
            // receive_decrypt_pgp_keyring.GLOBEX.
            assertTrue(read(ini).contains("receive_decrypt_type.GLOBEX=PGP") && read(ini).contains("receive_decrypt_pgp_keyring.GLOBEX=" + keyring));

            click(button(gui.m_receiveTab, "Retrieve Files"));
            Shell error = shell("Receive Decryption Error");
            click(button(error, "Move"));
            // The error window's Move saves the undecryptable file to the chosen path kept.pgp,
            // and the receive then completes.
            choose(new File(dir, "kept.pgp"));
            progress(gui.m_receiveTab, "Querying ExampleCorp for Files", "Receive Completed.");
            assertEquals("not really encrypted", read(new File(dir, "kept.pgp")));
            // Only the main window is left without a parent shell, so the error and options
            // windows are gone.
            assertEquals(List.of(main), ui(() -> Arrays.stream(display.getShells()).filter(s -> s.getParent() == null).toList()));
        });
    }

    @Test
    void guiOptionsEncryptTheConfigAndTheNextStartAsksForThePassword(@TempDir File dir) throws Throwable {
        File ini = ini(dir);
        mainWindow(ini, (gui, main) -> {
            menu(main, "Options", "GUI Options");
            Shell options = shell("GUI Options");
            click(button(options, "Encrypt configuration file"));
            click(button(options, "OK"));
            enter("Set Password", "abcd1234", "abcd1234");
            // abcd1234 is refused with an Error Setting Password box, and the Set Password window
            // is found again for the next try.
            assertTrue(answer(SWT.OK).startsWith("Error Setting Password"));
            enter("Set Password", PASSWORD, PASSWORD);
            await("GUI options closed", options::isDisposed);
            // The ini is now encrypted and stores the password's expiration date as
            // PasswordUtil.generateExpirationDateString gives it on the same day.
            assertTrue(decrypt(ini, PASSWORD).contains("expirationDate4Password=" + PasswordUtil.generateExpirationDateString()));

            menu(main, "Options", "Change Config Password");
            // enter returns the Change Password shell, whose disposal is awaited before the ini is
            // checked under the new password.
            await("password changed", enter("Change Password", PASSWORD, NEW_PASSWORD, NEW_PASSWORD)::isDisposed);
            assertTrue(decrypt(ini, NEW_PASSWORD).contains("client_login=me"));
        });
        mainWindow(ini, () -> {
            // The next start asks for the password first: the old one is refused and the new one
            // lets the main window open.
            enter("Config Encryption Password", PASSWORD);
            assertEquals("Invalid password.: Invalid decryption password entered.  Please try again or cancel.", answer(SWT.OK));
            enter("Config Encryption Password", NEW_PASSWORD);
        }, (again, main) -> assertEquals(List.of("ACME(0)", "GLOBEX(0)"), rows(all(again.m_receiveTab, Table.class).get(0))));
    }

    @Test
    void expiredConfigPasswordMustBeChangedBeforeTheWindowOpens(@TempDir File dir) throws Throwable {
        File ini = ini(dir);
        Config config = new Config(display, ini.getPath());
        config.load();
        config.setPassword(PASSWORD);
        // A past expiration date is stored with the password, and secure(true) before persist
        // writes the ini encrypted.
        config.setValue("expirationDate4Password", "2000-01-01");
        config.secure(true);
        assertTrue(config.persist());
        mainWindow(ini, () -> {
            enter("Config Encryption Password", PASSWORD);
            // After the password prompt the program demands a Change Password before the main
            // window opens, and the script on that window does nothing.
            enter("Change Password", PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
        }, (gui, main) -> { });
        // Changing the password also renews expirationDate4Password.
        assertTrue(decrypt(ini, NEW_PASSWORD).contains("expirationDate4Password=" + PasswordUtil.generateExpirationDateString()));
    }

    @Test
    void trayIconRestoresTheMinimizedWindowAndExitsTheProgram(@TempDir File dir) throws Throwable {
        // Without a window manager, GTK reports hidden windows as iconified and the minimize-to-tray
        // listener can then hide and show the windows in turn for ever, so the window is hidden directly.
        mainWindow(ini(dir, "gui.minimize_to_tray=false"), (gui, main) -> {
            TrayItem tray = gui.m_trayItem;
            assertEquals("PartnerConnect", ui(tray::getToolTipText));
            ui(() -> { main.setVisible(false); return null; });
            // A click on the tray icon must make the hidden window visible again.
            click(tray);
            await("window restored", main::isVisible);
            click(ui(() -> {
                // The shell's menus are read from the private menus field of Decorations by
                // reflection, and the first item of the menu with the POP_UP style is clicked.
                java.lang.reflect.Field menus = Decorations.class.getDeclaredField("menus");
                menus.setAccessible(true);
                for (Menu menu : (Menu[]) menus.get(main)) {
                    if (menu != null && (menu.getStyle() & SWT.POP_UP) != 0) return menu.getItem(0);
                }
                return null;
            }));
            // Waits up to 100 rounds of 100 ms, 10 seconds in all, for that item to end the
            // program by disposing the display.
            for (int i = 0; i < 100 && !display.isDisposed(); i++) Thread.sleep(100);
        });
        assertTrue(FileTransferGUI.m_display.isDisposed());
    }
}

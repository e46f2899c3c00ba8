/*
 * Exercises Configure, Send, Receive and SendASN against a PartnerHub server started afresh for
 * every test, with traders alice, bob and carol all using the password secret. Each test writes a
 * trader's ini through TestSupport.client, lays out folders under dir/<login>/data and runs one
 * program. It then checks the bytes the hub holds under hubData/<trader>/inbox/<sender>, the local
 * archive and fromhub folders, the file history rows and the captured log. Two tests break a
 * transfer off part way so that the next run has to resume it, and three check the messages a run
 * stops on or reports.
 */
package com.galrotia.pcftc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galrotia.pcftc.db.FileHistory;
import com.galrotia.pcftc.db.FileHistoryManager;

import stubs.PartnerHub;

/** Configure, Send, Receive and SendASN against the hub stand-in, and the errors they stop on. */
class TransferTest {
    @TempDir File dir;
    PartnerHub hub;
    File hubData;

    @BeforeEach
    void startHub() throws Exception {
        hubData = new File(dir, "hub");
        // Port 0 is passed and the real port is read back through hub.port(); each login:password
        // pair is a trader whose login the runs use.
        hub = new PartnerHub(0, hubData, "alice:secret", "bob:secret", "carol:secret");
        hub.start();
    }

    @AfterEach
    void stopHub() {
        hub.stop();
    }

    /**
     * Puts -config and the ini path before the extra arguments: args(ini, "nobody") gives
     * {"-config", path, "nobody"}. Arrays.copyOf pads the array to the full length, and arraycopy
     * fills the tail.
     */
    static String[] args(File ini, String... more) {
        String[] args = Arrays.copyOf(new String[] {"-config", ini.getPath()}, 2 + more.length);
        System.arraycopy(more, 0, args, 2, more.length);
        return args;
    }

    /** A file of random bytes in the folder, its parents made. */
    static byte[] file(File folder, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size gives the same contents on every run for a given size, so a
        // failing case can be replayed.
        new Random(size).nextBytes(data);
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), data);
        return data;
    }

    /**
     * True when any stored row matches all four values, and false when retrieveAllFileHistory
     * gives null. The receiver argument is on the left of equals, so a row with a null receiver
     * compares false instead of throwing.
     */
    static boolean history(String name, String sender, String receiver, Integer direction) throws Exception {
        FileHistory[] rows = new FileHistoryManager().retrieveAllFileHistory();
        return rows != null && Arrays.stream(rows).anyMatch(h -> h.getFileName().equals(name) && h.getSender().equals(sender)
                && receiver.equals(h.getReceiver()) && h.getId().getDirection().equals(direction));
    }

    @Test
    void configureMakesAFolderPerTraderAndList() throws Exception {
        File ini = TestSupport.client(dir, hub, "alice");
        File data = new File(dir, "alice/data");
        new File(data, "dlmanifests").mkdirs();
        Files.write(new File(data, "dlmanifests/team.mfs").toPath(), "bob\ncarol\n".getBytes());
        new Configure(args(ini), null).process(2);
        // The folders come from the hub's traders and from team.mfs; the loop checks a sample of
        // them: outbox and archive for bob, the fromhub folder for carol, and both folders for the
        // list.
        for (String folder : new String[] {"tohub/bob", "tohub/carol", "tohubarchive/bob", "fromhub/carol", "dltohub/team", "dltohubarchive/team"}) {
            assertTrue(new File(data, folder).isDirectory(), folder);
        }
        // The login itself is no partner, so alice gets no outbox of her own.
        assertFalse(new File(data, "tohub/alice").exists());
    }

    @Test
    void sendDeliversArchivesAndStoresHistory() throws Exception {
        File ini = TestSupport.client(dir, hub, "alice");
        File data = new File(dir, "alice/data");
        new File(data, "tohubarchive/bob").mkdirs();
        byte[] sent = file(new File(data, "tohub/bob"), "order-send.dat", 5000);
        new Send(args(ini), null).process(0);
        // A successful send leaves three traces: the hub copy in bob's inbox under alice, the
        // local file moved into the archive, and a history row with DIRECTION_SEND.
        assertArrayEquals(sent, Files.readAllBytes(new File(hubData, "bob/inbox/alice/order-send.dat").toPath()));
        assertTrue(new File(data, "tohubarchive/bob/order-send.dat").isFile());
        assertFalse(new File(data, "tohub/bob/order-send.dat").exists());
        assertTrue(history("order-send.dat", "alice", "bob", FileHistory.DIRECTION_SEND));
    }

    @Test
    void broadcastReachesEveryPartnerOfTheManifest() throws Exception {
        File ini = TestSupport.client(dir, hub, "alice");
        File data = new File(dir, "alice/data");
        new File(data, "dltohubarchive/team").mkdirs();
        new File(data, "dlmanifests").mkdirs();
        Files.write(new File(data, "dlmanifests/team.mfs").toPath(), "bob\ncarol\n".getBytes());
        // A file in dltohub/team goes to each trader named in team.mfs, one name per line, and is
        // archived once under dltohubarchive/team.
        byte[] sent = file(new File(data, "dltohub/team"), "notice.txt", 300);
        new Send(args(ini), null).process(0);
        for (String partner : new String[] {"bob", "carol"}) {
            assertArrayEquals(sent, Files.readAllBytes(new File(hubData, partner + "/inbox/alice/notice.txt").toPath()), partner);
        }
        assertTrue(new File(data, "dltohubarchive/team/notice.txt").isFile());
    }

    @Test
    void sendResumesAnUploadCutOffPartWay() throws Exception {
        File ini = TestSupport.client(dir, hub, "alice");
        File data = new File(dir, "alice/data");
        new File(data, "tohubarchive/bob").mkdirs();
        byte[] sent = file(new File(data, "tohub/bob"), "big.dat", 100000);
        // A raw HTTP PUT announces all 100000 bytes but sends only the first 40000 before the
        // socket closes, leaving a partial upload on the hub in alice's outbox for bob.
        try (Socket socket = new Socket("localhost", hub.port())) {
            OutputStream out = socket.getOutputStream();
            out.write(("PUT /fta/fts/bob/big.dat?startAt=0&fileLength=100000 HTTP/1.1\r\nHost: localhost\r\nContent-Length: 100000\r\n"
                    + "Authorization: Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()) + "\r\n\r\n").getBytes());
            out.write(sent, 0, 40000);
            out.flush();
        }
        File held = new File(hubData, "alice/outbox/bob/big.dat");
        // Waits up to 100 rounds of 50 ms, 5 seconds in all, for the hub to hold 40000 bytes, then
        // pauses a further 200 ms before the resumed run.
        for (int i = 0; i < 100 && held.length() < 40000; i++) Thread.sleep(50);
        Thread.sleep(200);
        StringWriter log = TestSupport.captureLog();
        // The run gets -debug, and the check below looks in the captured log for the message that
        // the upload starts at offset 40000 rather than 0.
        new Send(args(ini, "-debug"), null).process(0);
        assertTrue(log.toString().contains(TestSupport.message("send_file_starting_offset", 40000L)), log.toString());
        // The inbox file must equal all 100000 bytes, so the first 40000 from the broken upload
        // and the rest from the resumed one join up exactly.
        assertArrayEquals(sent, Files.readAllBytes(new File(hubData, "bob/inbox/alice/big.dat").toPath()));
    }

    @Test
    void receiveFetchesChecksAndDeletesTheHubCopy() throws Exception {
        File ini = TestSupport.client(dir, hub, "bob");
        byte[] sent = file(new File(hubData, "bob/inbox/alice"), "invoice-receive.dat", 7000);
        new Receive(args(ini), null).process(2);
        assertArrayEquals(sent, Files.readAllBytes(new File(dir, "bob/data/fromhub/alice/invoice-receive.dat").toPath()));
        assertFalse(new File(hubData, "bob/inbox/alice/invoice-receive.dat").exists());
        assertTrue(history("invoice-receive.dat", "alice", "bob", FileHistory.DIRECTION_RECEIVE));
        sent = file(new File(hubData, "bob/inbox/alice"), "named.dat", 700);
        // The partner is given in upper case on the command line, and the file still lands in the
        // lower-case folder fromhub/alice.
        new Receive(args(ini, "ALICE"), null).process(2);
        assertArrayEquals(sent, Files.readAllBytes(new File(dir, "bob/data/fromhub/alice/named.dat").toPath()));
    }

    @Test
    void receiveResumesADownloadCutOffPartWay() throws Exception {
        File ini = TestSupport.client(dir, hub, "bob");
        byte[] sent = file(new File(hubData, "bob/inbox/alice"), "big.dat", 100000);
        File part = new File(dir, "bob/data/fromhub/alice/temp/big.dat");
        part.getParentFile().mkdirs();
        // A part file with the first 30000 bytes sits in the temp folder beneath the partner's
        // fromhub folder.
        Files.write(part.toPath(), Arrays.copyOf(sent, 30000));
        Receive receive = new Receive(args(ini), null);
        // what receiveFile leaves behind when a download stops part way
        receive.writeStateFile(receive.calcStateFile(part, "receive.started"), part, "receive.started", "receive.started", "", "");
        StringWriter log = TestSupport.captureLog();
        receive.process(2);
        // Receive finds the state file, logs a restart of big.dat at 30000 bytes and fetches the
        // other 70000, so the result equals the full file.
        assertTrue(log.toString().contains(TestSupport.message("receive_file_performing_restart", "big.dat", 30000L)), log.toString());
        assertArrayEquals(sent, Files.readAllBytes(new File(dir, "bob/data/fromhub/alice/big.dat").toPath()));
    }

    @Test
    void sendASNArchivesAndKeepsTheHubReceipt() throws Exception {
        File ini = TestSupport.client(dir, hub, "alice");
        File data = new File(dir, "alice/data");
        new File(data, "tohub").mkdirs();
        Files.write(new File(data, "tohub/asn42.xml").toPath(), "<ASN>42</ASN>".getBytes());
        // -client_url on the command line points this run at the hub's /asn path instead of the
        // ini's /fta URL.
        SendASN asn = new SendASN(args(ini, "-client_url", "http://localhost:" + hub.port() + "/asn"));
        asn.doSend(new ArrayList());
        String[] archived = new File(data, "tohubarchive").list(), receipts = new File(data, "fromhub").list();
        assertEquals(1, archived.length);
        // The archive name ends in .asn42.xml, with something put in front of the file name, and
        // the receipt in fromhub carries the very same name.
        assertTrue(archived[0].endsWith(".asn42.xml"), archived[0]);
        assertArrayEquals(archived, receipts);
        String receipt = Files.readString(new File(data, "fromhub/" + receipts[0]).toPath());
        // The Length of 13 is the byte count of <ASN>42</ASN>: 5 for the opening tag, 2 for the
        // digits and 6 for the closing tag.
        assertTrue(receipt.contains("<FileName>asn42.xml</FileName><Length>13</Length>"), receipt);
        assertTrue(new File(hubData, "alice/asn/asn42.xml").isFile());
    }

    @Test
    void wrongPasswordEndsTheRunWithTheBundleMessage() throws Exception {
        File ini = TestSupport.client(dir, hub, "alice", "client_password=wrong");
        file(new File(dir, "alice/data/tohub/bob"), "kept.dat", 10);
        StringWriter log = TestSupport.captureLog();
        // Unlike the ini error below, the failed login does not throw out of process; it logs
        // FATAL and leaves kept.dat in the outbox.
        new Send(args(ini), null).process(0);
        assertTrue(log.toString().contains("FATAL " + TestSupport.message("http_authentication_failure")), log.toString());
        assertTrue(new File(dir, "alice/data/tohub/bob/kept.dat").isFile());
    }

    @Test
    void unknownPartnerOnTheCommandLineIsReported() throws Exception {
        File ini = TestSupport.client(dir, hub, "alice");
        new File(dir, "alice/data/tohub/bob").mkdirs();
        StringWriter log = TestSupport.captureLog();
        // bob's outbox exists, and the name given on the command line matches nothing, so the run
        // logs unknown_trader_or_dl for it at ERROR.
        new Send(args(ini, "nobody"), null).process(0);
        assertTrue(log.toString().contains("ERROR " + TestSupport.message("unknown_trader_or_dl", "nobody")), log.toString());
    }

    @Test
    void iniKeyThatIsNoConfigKeyIsRefused() throws Exception {
        // The misspelled key sits beside the correct client_password that client writes, so the
        // unknown key alone makes construction throw Bailout.
        File ini = TestSupport.client(dir, hub, "alice", "client_pasword=secret");
        StringWriter log = TestSupport.captureLog();
        assertThrows(Bailout.class, () -> new Send(args(ini), null));
        assertTrue(log.toString().contains("FATAL " + TestSupport.message("unknown_config", "client_pasword")), log.toString());
    }
}

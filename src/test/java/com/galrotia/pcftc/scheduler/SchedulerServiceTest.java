/*
 * Each test starts a PartnerHub, writes a PCFTC.ini into a temp folder, launches the scheduler
 * service as a separate JVM, and checks the results through files on disk, process output files, a
 * Derby database or a local SMTP server. run records each JVM's output file in outputs, so output
 * can read it back later. startService must follow startHub, because the ini it writes takes its
 * URL from hub.port(). await polls every 200 ms for up to 60 s and fails the test with the name of
 * what it waited for.
 */
package com.galrotia.pcftc.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import com.galrotia.pcftc.TestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PartnerHub;

/** The service runs in its own JVM in a temp folder, as bin/pcftc starts it, against the hub stand-in. */
class SchedulerServiceTest {
    @TempDir File dir;
    File data, hubData;
    PartnerHub hub;
    Process service;
    Map<Process, File> outputs = new HashMap<>();

    @BeforeEach
    void startHub() throws Exception {
        data = new File(dir, "data");
        hubData = new File(dir, "hub");
        new File(dir, "logs").mkdirs();
        data.mkdirs();
        // The acme:secret account matches the client_login and client_password that startService
        // writes, and beta and gamma are the partners whose folders the jobs work with.
        hub = new PartnerHub(0, hubData, "acme:secret", "beta:pw", "gamma:pw");
        hub.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (service != null) {
            // Waits for the service JVM to exit before the hub it talks to is stopped.
            service.destroy();
            service.waitFor(30, TimeUnit.SECONDS);
        }
        hub.stop();
    }

    @Test
    void scheduledJobsConfigureSendAndReceive() throws Exception {
        File out = put(new File(data, "tohub/beta/out.txt"));
        new File(data, "tohubarchive/beta").mkdirs(); // the first Send job may run before the first Configure job
        // A file from beta waiting in acme's hub inbox, which the receive job should bring into
        // data/fromhub/beta.
        put(new File(hubData, "acme/inbox/beta/in.txt"));
        startService();
        // gamma has no files anywhere, so its tohub folder can only come from the Configure job.
        await(() -> new File(data, "tohub/gamma").isDirectory(), "partner folders");
        // A send counts as done only once the file is in beta's hub inbox and the local copy is
        // gone.
        await(() -> new File(hubData, "beta/inbox/acme/out.txt").isFile() && !out.exists(), "sent file");
        await(() -> new File(data, "fromhub/beta/in.txt").isFile(), "received file");
    }

    @Test
    void commandLineHandsTheJobToTheServiceWhichRecordsTheHistory() throws Exception {
        startService();
        // With limit -1 the split keeps trailing empty parts, so the part count is the number of
        // matches plus one; more than 3 parts means at least three "execution complete" lines.
        await(() -> output(service).split("execution complete", -1).length > 3, "first jobs");
        put(new File(data, "tohub/beta/out.txt"));
        put(new File(hubData, "acme/inbox/beta/in.txt"));
        // Deleting gamma's folder lets the later wait check that the triggered Configure job
        // recreates it.
        assertTrue(new File(data, "tohub/gamma").delete());
        // Each pair is the command to run and the job name its trigger message must name.
        for (String[] program : new String[][] {{"Send", "PCSendJob"}, {"Receive", "PCReceiveJob"}, {"Configure", "PCConfigJob"}}) {
            Process p = run(program[0]);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertTrue(output(p).contains(TestSupport.message("scheduler_util_trigger_job", "PCJobs", program[1])), output(p));
        }
        await(() -> new File(hubData, "beta/inbox/acme/out.txt").isFile(), "sent file");
        await(() -> new File(data, "fromhub/beta/in.txt").isFile(), "received file");
        await(() -> new File(data, "tohub/gamma").isDirectory(), "partner folder");
        service.destroy();
        assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        // The database is opened only after the service JVM has ended.
        String db = "jdbc:derby:" + new File(dir, "db/PartnerConnectDB");
        try (Connection c = DriverManager.getConnection(db, "partnerconnect", "DB_PASSWORD");
                ResultSet rs = c.createStatement().executeQuery("select FILE_NAME from PCR_FILE_HIST order by FILE_NAME")) {
            // Ordering by FILE_NAME puts in.txt before out.txt.
            assertTrue(rs.next() && rs.getString(1).equals("in.txt") && rs.next() && rs.getString(1).equals("out.txt"));
        } finally {
            // A Derby shutdown request reports success by throwing an SQLException, so an
            // exception is expected here.
            assertThrows(Exception.class, () -> DriverManager.getConnection(db + ";shutdown=true"));
        }
    }

    @Test
    void jobsThatFailGiveBackTheirPermits() throws Exception {
        startService();
        await(() -> output(service).split("execution complete", -1).length > 3, "first jobs");
        File ini = new File(dir, "PCFTC.ini"), good = new File(dir, "good.ini");
        Files.copy(ini.toPath(), good.toPath());
        // The service's jobs read the altered PCFTC.ini, while -config points the triggering
        // command at good.ini.
        Files.writeString(ini.toPath(), "client_pasword=secret\n", java.nio.file.StandardOpenOption.APPEND);
        for (int i = 0; i < 2; i++) {
            run("Receive", "-config", "good.ini").waitFor(60, TimeUnit.SECONDS);
            // failures copies i + 1 into an effectively final local for the lambda: the first pass
            // waits for one error and the second for two.
            int failures = i + 1;
            await(() -> output(service).split("Error Executing PartnerConnectReceiveJob", -1).length > failures, "failed job");
        }
        // With the ini restored, the send still has to go through after the two failed jobs.
        Files.copy(good.toPath(), ini.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        put(new File(data, "tohub/beta/late.txt"));
        run("Send");
        await(() -> new File(hubData, "beta/inbox/acme/late.txt").isFile(), "sent file");
    }

    @Test
    void schedulerUtilReportsAnUnexpectedOptionAndShutsTheServiceDown() throws Exception {
        startService();
        Process none = run("scheduler.SchedulerUtil");
        assertTrue(none.waitFor(60, TimeUnit.SECONDS));
        assertTrue(output(none).contains("Expected option: -shutdown"), output(none));
        // A second service in the same folder must exit with 1 and leave PCSvcRun.tmp in place.
        Process second = run("scheduler.PartnerConnectSchedulerService");
        assertTrue(second.waitFor(60, TimeUnit.SECONDS), output(second));
        assertEquals(1, second.exitValue());
        assertTrue(new File(dir, "PCSvcRun.tmp").exists());
        Process p = run("scheduler.SchedulerUtil", "stop");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(output(p).contains("Unexpected option: stop"), output(p));
        // An unknown option must leave the running service alive.
        assertTrue(service.isAlive());
        run("scheduler.SchedulerUtil", "-shutdown");
        assertTrue(service.waitFor(60, TimeUnit.SECONDS), output(service));
        assertFalse(new File(dir, "PCSvcRun.tmp").exists());
    }

    @Test
    void serviceMailsItsStartAndStop() throws Exception {
        // Listens on the standard SMTP port 25 on localhost.
        GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", "smtp"));
        smtp.start();
        try {
            startService("report_service_change=true", "smtp_server=localhost", "reporting_address=sched@localhost");
            await(() -> subjects(smtp).contains(TestSupport.message("email_subject", TestSupport.message("startup_email_subject"))), "start mail");
            run("scheduler.SchedulerUtil", "-shutdown");
            await(() -> subjects(smtp).contains(TestSupport.message("email_subject", TestSupport.message("shutdown_email_subject"))), "stop mail");
        } finally {
            smtp.stop();
        }
    }

    /**
     * Wraps checked mail exceptions so that this can be called inside a BooleanSupplier.
     */
    static List<String> subjects(GreenMail mail) {
        List<String> subjects = new ArrayList<>();
        try {
            for (MimeMessage m : mail.getReceivedMessages()) subjects.add(m.getSubject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return subjects;
    }

    void startService(String... extra) throws Exception {
        int rmiPort;
        // Binding port 0 yields a free port, which is released again and handed to the Quartz RMI
        // registry.
        try (ServerSocket s = new ServerSocket(0)) {
            rmiPort = s.getLocalPort();
        }
        List<String> lines = new ArrayList<>(Arrays.asList("data_directory=" + data, "log_directory=" + new File(dir, "logs"),
                "client_url=http://localhost:" + hub.port() + "/fta", "client_login=acme", "client_password=secret",
                "time.interval.send=60", "time.interval.receive=60", "time.interval.configure=60",
                "org.quartz.scheduler.rmi.registryPort=" + rmiPort));
        // Extra settings go after the defaults.
        lines.addAll(Arrays.asList(extra));
        TestSupport.ini(dir, lines.toArray(new String[0]));
        service = run("scheduler.PartnerConnectSchedulerService");
        // Returns only once the service reports that its scheduler has started.
        await(() -> output(service).contains(TestSupport.message("service_scheduler_started")), "service start");
    }

    /** Starts com.galrotia.pcftc.CLASS in a JVM of its own in the temp folder, its output kept in a file. */
    Process run(String cls, String... args) throws Exception {
        // Files are numbered by launch order, run0.out for the first JVM of a test, then run1.out,
        // and so on.
        File out = new File(dir, "run" + outputs.size() + ".out");
        Process p = TestSupport.jvm(dir, cls, args).redirectOutput(out).start();
        outputs.put(p, out);
        return p;
    }

    String output(Process p) {
        try {
            // Reads the whole file on each call, so polling sees output that the process is still
            // writing.
            return Files.readString(outputs.get(p).toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static File put(File file) throws Exception {
        file.getParentFile().mkdirs();
        // The content is the file's own name, so out.txt holds the text "out.txt".
        Files.writeString(file.toPath(), file.getName());
        return file;
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(200)) {
            // The deadline is checked only while the condition is still false, so a condition met
            // late still passes.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }
}

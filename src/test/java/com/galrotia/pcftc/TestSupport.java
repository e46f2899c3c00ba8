package com.galrotia.pcftc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.function.Executable;

import stubs.PartnerHub;

/** Shared test helpers: ini files and a capture of everything the programs log from now on. */
public class TestSupport {

    public static File ini(File dir, String... lines) throws IOException {
        File file = new File(dir, "PCFTC.ini");
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes());
        return file;
    }

    /** The ini of a trader of the hub stand-in, with data and log folders under dir/login. */
    public static File client(File dir, PartnerHub hub, String login, String... more) throws IOException {
        File home = new File(dir, login);
        new File(home, "data").mkdirs();
        List<String> lines = new ArrayList<>(List.of("data_directory=" + new File(home, "data"), "log_directory=" + new File(home, "logs"),
                "client_url=http://localhost:" + hub.port() + "/fta", "client_login=" + login, "client_password=secret"));
        lines.addAll(List.of(more));
        return ini(home, lines.toArray(new String[0]));
    }

    /** The bundle's text for a key, as the programs log it. */
    public static String message(String key, Object... args) {
        return MessageFormat.format(ResourceBundle.getBundle("PCFTC").getString(key), args);
    }

    /** com.galrotia.pcftc.CLASS in a JVM of its own in dir, as bin/pcftc runs it; errors go to its output. */
    public static ProcessBuilder jvm(File dir, String cls, String... args) {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dderby.system.home=db",
                "-cp", System.getProperty("java.class.path"), "com.galrotia.pcftc." + cls));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    }

    /** What the call printed to standard output. */
    public static String printed(Executable call) throws Throwable {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            call.execute();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    public static StringWriter captureLog() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        LoggerConfig root = ctx.getConfiguration().getRootLogger();
        root.removeAppender("test");
        StringWriter log = new StringWriter();
        WriterAppender appender = WriterAppender.createAppender(
                PatternLayout.newBuilder().withPattern("%p %m%n").build(), null, log, "test", false, true);
        appender.start();
        root.addAppender(appender, Level.ALL, null);
        ctx.updateLoggers();
        return log;
    }
}

package com.galrotia.pcftc;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/** Shared test helpers: ini files and a capture of everything the programs log from now on. */
public class TestSupport {

    public static File ini(File dir, String... lines) throws IOException {
        File file = new File(dir, "PCFTC.ini");
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes());
        return file;
    }

    /** The bundle's text for a key, as the programs log it. */
    public static String message(String key, Object... args) {
        return MessageFormat.format(ResourceBundle.getBundle("PCFTC").getString(key), args);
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

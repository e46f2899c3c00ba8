/*
 * Checks two start-up paths of the command-line programs: Version.main prints its class name and
 * version tag on standard output, and constructing Send from an ini without client_login throws
 * Bailout after logging the formatted bundle text for config_necessary.
 */
package com.galrotia.pcftc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramStartTest {

    @Test
    void versionPrintsItsTag() throws Throwable {
        assertEquals("com.galrotia.pcftc.Version version V02B000b0119", TestSupport.printed(() -> Version.main(new String[0])).trim());
    }

    @Test
    void missingLoginStopsWithTheBundleMessage(@TempDir File dir) throws Exception {
        File ini = TestSupport.ini(dir, "data_directory=" + dir, "log_directory=" + dir,
                "client_password=secret", "client_url=http://localhost:1/fta");
        StringWriter log = TestSupport.captureLog();
        assertThrows(Bailout.class, () -> new Send(new String[] {"-config", ini.getPath()}, null));
        assertTrue(log.toString().contains("ERROR " + TestSupport.message("config_necessary", "client_login")), log.toString());
        // The bare key must not appear, so the log carries the bundle's wording rather than the
        // key name.
        assertFalse(log.toString().contains("config_necessary"));
    }
}

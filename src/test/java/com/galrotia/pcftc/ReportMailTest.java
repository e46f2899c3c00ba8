/*
 * Runs Send twice in one JVM against a PartnerHub, with an ini that sets smtp_server and
 * reporting_address and with each run naming a partner that is unknown. It then checks that an
 * SMTP server on localhost port 25 receives one mail per run. The second mail must hold its own
 * run's ERROR line and nothing logged by the first run.
 */
package com.galrotia.pcftc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import stubs.PartnerHub;

/** A run that logs an ERROR mails its report to reporting_address, run after run in one JVM. */
class ReportMailTest {

    @Test
    void everyRunWithAnErrorMailsItsOwnLogLines(@TempDir File dir) throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
        PartnerHub hub = new PartnerHub(0, new File(dir, "hub"), "alice:secret", "bob:secret");
        smtp.start();
        hub.start();
        try {
            File ini = TestSupport.client(dir, hub, "alice", "smtp_server=localhost", "reporting_address=ops@localhost");
            new File(dir, "alice/data/tohub/bob").mkdirs();
            for (String partner : new String[] {"nobody", "noone"}) {
                new Send(TransferTest.args(ini, partner), null).process(0);
            }
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(2, mails.length);
            assertEquals(TestSupport.message("email_subject", "ERROR"), mails[1].getSubject());
            String body = GreenMailUtil.getBody(mails[1]);
            assertTrue(body.contains("ERROR [] " + TestSupport.message("unknown_trader_or_dl", "noone")), body);
            // The first run's partner name appearing here would mean the second report also
            // carried lines left over from the first run.
            assertFalse(body.contains("nobody"), body);
        } finally {
            hub.stop();
            smtp.stop();
        }
    }
}

/*
 * Round-trip tests for encrypted transfers and for the client certificate. makeKeys builds, once
 * for the class, PGP key rings for bob and an RSA certificate for carol, saved as PEM, JKS and
 * PKCS12. Each test starts a fresh PartnerHub. sendEncrypted has alice send an encrypted file and
 * checks that the hub holds bytes other than the plain file. The tests then decrypt through
 * Receive, Recover or HSPGPUtil and compare the result with what was sent. The last test runs an
 * HTTPS server that demands a certificate and records the one Configure presents.
 */
package com.galrotia.pcftc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galrotia.common.crypto.PGP.HSPGPUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import stubs.PartnerHub;

/** Files sent encrypted per partner come out of the partner's Receive and the crypto tools as they went in; the client certificate over HTTPS. */
class CryptoTransferTest {
    /**
     * Static so that the keys written once in makeKeys are available to every test.
     */
    @TempDir static File keys;
    @TempDir File dir;
    PartnerHub hub;

    /** bob's PGP key rings, made an hour ago and valid for a day; carol's certificate and keystores. */
    @BeforeAll
    static void makeKeys() throws Exception {
        // Registers the provider that the "BC" names below resolve to.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        PGPSignatureSubpacketGenerator expiry = new PGPSignatureSubpacketGenerator();
        // 24 * 3600 seconds is one day, and true marks the subpacket as critical.
        expiry.setKeyExpirationTime(true, 24 * 3600);
        // The key is dated an hour back; the secret ring is protected with CAST5 under pgppass,
        // and the user id is bob.
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
                new PGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date(System.currentTimeMillis() - 3600 * 1000), "BC"),
                "bob", PGPEncryptedData.CAST5, "pgppass".toCharArray(), true, expiry.generate(), null, new SecureRandom(), "BC");
        try (OutputStream out = new FileOutputStream(new File(keys, "bob.pub"))) {
            rings.generatePublicKeyRing().encode(out);
        }
        try (OutputStream out = new FileOutputStream(new File(keys, "bob.sec"))) {
            rings.generateSecretKeyRing().encode(out);
        }
        // A separate pair, so carol's keys have nothing in common with bob's.
        KeyPair pair = rsa.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        // Issuer equals subject, so the certificate is self-signed, valid from an hour ago to a
        // day ahead.
        gen.setIssuerDN(new X500Principal("CN=carol"));
        gen.setSubjectDN(new X500Principal("CN=carol"));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 3600 * 1000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 24 * 3600 * 1000));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSA");
        X509Certificate cert = gen.generate(pair.getPrivate(), "BC");
        // The MIME encoder wraps lines at 76 characters, as PEM expects.
        Files.writeString(new File(keys, "carol.pem").toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        // The store password and the key password are both kspass.
        store.setKeyEntry("carol", pair.getPrivate(), "kspass".toCharArray(), new Certificate[] {cert});
        try (OutputStream out = new FileOutputStream(new File(keys, "carol.jks"))) {
            store.store(out, "kspass".toCharArray());
        }
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // The same key and certificate in PKCS12 form, for Recover.
        p12.setKeyEntry("carol", pair.getPrivate(), "kspass".toCharArray(), new Certificate[] {cert});
        try (OutputStream out = new FileOutputStream(new File(keys, "carol.p12"))) {
            p12.store(out, "kspass".toCharArray());
        }
    }

    @BeforeEach
    void startHub() throws Exception {
        // A hub per test, so files held from one test cannot reach another.
        hub = new PartnerHub(0, new File(dir, "hub"), "alice:secret", "bob:secret", "carol:secret");
        hub.start();
    }

    @AfterEach
    void stopHub() {
        hub.stop();
    }

    /** alice sends the file to the partner encrypted; the hub holds other bytes than were sent. */
    byte[] sendEncrypted(String partner, String name) throws Exception {
        // One ini holds settings for both partners: PGP with bob's public ring toward bob, and
        // PKCS#7 with carol's PEM toward carol.
        File ini = TestSupport.client(dir, hub, "alice",
                "send_encrypt_type.bob=pgp", "send_encrypt_pgp_public_keyring.bob=" + new File(keys, "bob.pub"),
                "send_encrypt_pgp_public_key_userid.bob=bob",
                "send_encrypt_type.carol=pkcs7", "send_encrypt_pkcs7_certificate.carol=" + new File(keys, "carol.pem"));
        // The archive folder is made beforehand, and the check below finds the sent file there.
        new File(dir, "alice/data/tohubarchive/" + partner).mkdirs();
        // The plain file is 2000 bytes, placed in alice's outgoing folder for the partner.
        byte[] sent = TransferTest.file(new File(dir, "alice/data/tohub/" + partner), name, 2000);
        new Send(TransferTest.args(ini), null).process(0);
        assertTrue(new File(dir, "alice/data/tohubarchive/" + partner + "/" + name).isFile());
        // The hub keeps the file under the receiver's inbox, in a subfolder named after the
        // sender.
        byte[] held = Files.readAllBytes(new File(dir, "hub/" + partner + "/inbox/alice/" + name).toPath());
        // Different bytes show the file was encrypted before it left.
        assertFalse(Arrays.equals(sent, held));
        return sent;
    }

    @Test
    void pgpFileComesOutAsSentWithAKeyThatExpires() throws Exception {
        byte[] sent = sendEncrypted("bob", "plan.txt");
        File ini = TestSupport.client(dir, hub, "bob", "receive_decrypt_type.alice=pgp",
                "receive_decrypt_pgp_keyring.alice=" + new File(keys, "bob.sec"), "receive_decrypt_pgp_password.alice=pgppass");
        // bob's Receive decrypts with the secret ring and pgppass into fromhub/alice.
        new Receive(TransferTest.args(ini), null).process(2);
        assertArrayEquals(sent, Files.readAllBytes(new File(dir, "bob/data/fromhub/alice/plan.txt").toPath()));
    }

    @Test
    void pkcs7FileComesOutAsSent() throws Exception {
        byte[] sent = sendEncrypted("carol", "plan.txt");
        File ini = TestSupport.client(dir, hub, "carol", "receive_decrypt_type.alice=pkcs7",
                "receive_decrypt_pkcs7_keystore.alice=" + new File(keys, "carol.jks"), "receive_decrypt_pkcs7_password.alice=kspass");
        new Receive(TransferTest.args(ini), null).process(2);
        assertArrayEquals(sent, Files.readAllBytes(new File(dir, "carol/data/fromhub/alice/plan.txt").toPath()));
    }

    @Test
    void fileThatCannotBeDecryptedStaysInTheWorkFolder() throws Exception {
        sendEncrypted("bob", "plan.txt");
        File ini = TestSupport.client(dir, hub, "bob", "receive_decrypt_type.alice=pgp",
                "receive_decrypt_pgp_keyring.alice=" + new File(keys, "bob.sec"), "receive_decrypt_pgp_password.alice=wrong");
        // The wrong passphrase leaves the download in temp, and nothing reaches the final folder.
        new Receive(TransferTest.args(ini), null).process(2);
        assertTrue(new File(dir, "bob/data/fromhub/alice/temp/plan.txt").isFile());
        assertFalse(new File(dir, "bob/data/fromhub/alice/plan.txt").exists());
    }

    @Test
    void decryptedFileWhosePlaceIsTakenStaysEncryptedUntilTheNextRun() throws Exception {
        // Decrypt settings for each partner; elements 1 to 3 are the ini lines passed below.
        String[][] decrypt = {{"bob", "receive_decrypt_type.alice=pgp", "receive_decrypt_pgp_keyring.alice=" + new File(keys, "bob.sec"),
                "receive_decrypt_pgp_password.alice=pgppass"}, {"carol", "receive_decrypt_type.alice=pkcs7",
                "receive_decrypt_pkcs7_keystore.alice=" + new File(keys, "carol.jks"), "receive_decrypt_pkcs7_password.alice=kspass"}};
        for (String[] partner : decrypt) {
            byte[] sent = sendEncrypted(partner[0], "plan.txt");
            File ini = TestSupport.client(dir, hub, partner[0], Arrays.copyOfRange(partner, 1, 4));
            // A directory with a child sits where the decrypted file should go, so the file cannot
            // be placed there.
            File taken = new File(dir, partner[0] + "/data/fromhub/alice/plan.txt/taken");
            taken.mkdirs();
            new Receive(TransferTest.args(ini), null).process(2);
            // The first run leaves the file in temp instead of losing it.
            assertTrue(new File(dir, partner[0] + "/data/fromhub/alice/temp/plan.txt").isFile(), partner[0]);
            // Only the child is removed, so plan.txt is still an empty directory when the second
            // run must place the file there.
            taken.delete();
            new Receive(TransferTest.args(ini), null).process(2);
            assertArrayEquals(sent, Files.readAllBytes(new File(dir, partner[0] + "/data/fromhub/alice/plan.txt").toPath()), partner[0]);
        }
    }

    @Test
    void recoverDecryptsWhatSendEncryptedWithAPkcs12Keystore() throws Exception {
        byte[] sent = sendEncrypted("carol", "plan.txt");
        File plain = new File(dir, "plan.out");
        // Arguments are the encrypted file as the hub holds it, the output file, the PKCS12
        // keystore and its password.
        Recover.main(new String[] {new File(dir, "hub/carol/inbox/alice/plan.txt").getPath(), plain.getPath(),
                new File(keys, "carol.p12").getPath(), "kspass"});
        assertArrayEquals(sent, Files.readAllBytes(plain.toPath()));
    }

    @Test
    void pgpToolSignsAndEncryptsForTheKeyHolder() throws Exception {
        // A 3000-byte plain file.
        byte[] plain = TransferTest.file(dir, "plan.txt", 3000);
        String pub = new File(keys, "bob.pub").getPath(), sec = new File(keys, "bob.sec").getPath();
        // The -e arguments are input, output, public ring, user id, secret ring and passphrase;
        // the result is read back as plan.asc.
        HSPGPUtil.main(new String[] {"-e", new File(dir, "plan.txt").getPath(), new File(dir, "plan").getPath(), pub, "bob", sec, "pgppass"});
        HSPGPUtil util = new HSPGPUtil();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(new File(dir, "plan.asc")); InputStream secRing = new FileInputStream(sec);
                InputStream pubRing = new FileInputStream(pub)) {
            // Decrypts with bob's secret keys and checks the signature against his public keys.
            util.decryptAndVerify(in, out, util.getSecretKeyCollection(secRing), "pgppass".toCharArray(), util.getPublicKeyCollection(pubRing));
        }
        assertArrayEquals(plain, out.toByteArray());
    }

    /** With -debug, Configure shows carol's certificate to an HTTPS host that asks for one but names no authorities (TLS 1.3). */
    @Test
    void clientCertificateGoesToAHostThatNamesNoAuthorities() throws Exception {
        KeyStore store = KeyStore.getInstance(new File(keys, "carol.jks"), "kspass".toCharArray());
        // Server side of the handshake: it presents carol's certificate from the same JKS.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "kspass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.3");
        // These checks accept any chain, and the empty issuer list makes the server's certificate
        // request name no authorities.
        ssl.init(kmf.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                SSLParameters tls = ssl.getDefaultSSLParameters();
                // Needing client auth makes the handshake fail unless the client presents a
                // certificate.
                tls.setNeedClientAuth(true);
                params.setSSLParameters(tls);
            }
        });
        List<Certificate> shown = new ArrayList<>();
        https.createContext("/", ex -> {
            // Records the certificates the client presented, then answers 500 so Configure gets no
            // trader list.
            shown.addAll(Arrays.asList(((HttpsExchange) ex).getSSLSession().getPeerCertificates()));
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        https.start();
        // The client trusts carol.jks, which holds the very certificate the server presents.
        System.setProperty("javax.net.ssl.trustStore", new File(keys, "carol.jks").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "kspass");
        try {
            File ini = TestSupport.client(dir, hub, "alice", "client_auth_keystore_file=" + new File(keys, "carol.jks"), "client_auth_keystore_password=kspass");
            // -client_url points Configure at the local HTTPS server in place of the hub.
            Configure configure = new Configure(TransferTest.args(ini, "-debug", "-client_url", "https://localhost:" + https.getAddress().getPort() + "/fta"), null);
            assertThrows(Bailout.class, () -> configure.process(2)); // the host answers no trader list
        } finally {
            https.stop(0);
            // Cleared so that later tests run with the default trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
        // Exactly one certificate was recorded, and it is carol's.
        assertEquals(List.of(store.getCertificate("carol")), shown);
    }
}

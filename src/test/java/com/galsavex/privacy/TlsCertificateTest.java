/*
 * Checks which certificate the agent's TLS server presents: the one in the embedded store, a
 * cached PEM in the app data directory, or one fetched from ekma.tlsCertUrl. The @BeforeAll step
 * loads the embedded certificate and key, and starts a loopback HTTPS server that answers whatever
 * bytes are in served at /cert.pem, using the embedded key. Before each test the app data
 * directory is new and empty and no URL is set. A test then writes or serves a candidate, and
 * servedCertificate starts a new agent server and reads the leaf from a handshake. sameKeyPem
 * reissues certificates for the embedded key, so a candidate can differ only in dates or name.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galsavex.privacy.minihttp.Certificate;
import com.galsavex.privacy.minihttp.EncryptionContainer;
import com.galsavex.privacy.minihttp.KeyStoreReader;
import com.galsavex.privacy.minihttp.KeyStoreType;
import com.galsavex.privacy.minihttp.MiniHttpServer;
import com.galsavex.privacy.minihttp.SecureProtocol;
import com.galsavex.privacy.minihttp.SecureSocketContext;
import com.galsavex.privacy.minihttp.resources.LocalConfig;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Which certificate the agent's TLS server serves: the embedded one, a cached one or a fetched one.
 */
class TlsCertificateTest {
    private static final String ALIAS = "local.agent.example";
    private static Path embeddedStore;
    private static X509Certificate embedded;
    private static SSLContext embeddedContext;
    private static HttpsServer certServer;
    /**
     * Shared by the server handler and the tests; fetchFrom replaces it before each fetch.
     */
    private static byte[] served = new byte[0];
    private Path appData;

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
        embeddedStore = LocalConfig.getCertificateFile().toPath();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(embeddedStore.toFile())) {
            ks.load(in, "CHANGE_ME".toCharArray());
        }
        // The certificate under ALIAS is the one expected whenever no candidate is accepted.
        embedded = (X509Certificate) ks.getCertificate(ALIAS);

        // The certificate server uses the embedded key; the agent trusts it for localhost.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "CHANGE_ME".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        embeddedContext = SSLContext.getInstance("TLS");
        embeddedContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Sets the process-wide default socket factory for HttpsURLConnection, and a host check
        // that accepts only "localhost".
        HttpsURLConnection.setDefaultSSLSocketFactory(embeddedContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));

        // Port 0 takes a free loopback port, which fetchFrom later reads back from getAddress.
        certServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        certServer.setHttpsConfigurator(new HttpsConfigurator(embeddedContext));
        certServer.createContext("/cert.pem", x -> {
            x.sendResponseHeaders(200, served.length);
            x.getResponseBody().write(served);
            x.close();
        });
        certServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        certServer.stop(0);
        // Clears both settings so other test classes see neither the URL nor this temporary
        // directory.
        Agent.setting("ekma.tlsCertUrl", null);
        Agent.setting("ekma.appDataDir", null);
    }

    @BeforeEach
    void freshCache() throws Exception {
        // A new temporary directory per test means no cached file carries over between tests.
        appData = Files.createTempDirectory("kma-appdata");
        Agent.setting("ekma.appDataDir", appData.toString());
        Agent.setting("ekma.tlsCertUrl", null);
    }

    /** A PEM certificate for the embedded key, from keytool -certreq and -gencert. */
    static String sameKeyPem(String startDate, int validityDays, String san) throws Exception {
        Path dir = Files.createTempDirectory("kma-gencert");
        Path store = dir.resolve("store.p12");
        // keytool works on a copy, so the embedded store file is never changed.
        Files.copy(embeddedStore, store);
        Certs.keytool("-certreq", "-alias", ALIAS, "-keystore", store.toString(), "-storepass", "CHANGE_ME",
                "-file", dir.resolve("req.csr").toString());
        // -certreq makes a request from the embedded key, and -gencert signs it with that same
        // key, giving a self-issued PEM (-rfc) with the chosen start, validity and DNS name.
        Certs.keytool("-gencert", "-alias", ALIAS, "-keystore", store.toString(), "-storepass", "CHANGE_ME",
                "-infile", dir.resolve("req.csr").toString(), "-outfile", dir.resolve("cert.pem").toString(),
                "-rfc", "-startdate", startDate, "-validity", String.valueOf(validityDays), "-ext", "SAN=dns:" + san);
        return Files.readString(dir.resolve("cert.pem"));
    }

    static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes()));
    }

    /** Starts the server as EncryptionService does and reads the certificate of a handshake. */
    static X509Certificate servedCertificate() throws Exception {
        int port = Agent.freePort();
        MiniHttpServer server = new MiniHttpServer(new EncryptionContainer(), LocalConfig.getHttpHost(), port,
                new Certificate(new SecureSocketContext(new KeyStoreReader(KeyStoreType.PKCS12,
                        LocalConfig.getCertificateFile(), LocalConfig.getKeyStorePassword(),
                        LocalConfig.getServerCertPassword()), SecureProtocol.TLS)));
        server.start();
        // Connects on the chosen port and handshakes; index 0 of the peer chain is the leaf the
        // server presents.
        try (SSLSocket s = (SSLSocket) Agent.trustAll.getSocketFactory().createSocket("localhost", port)) {
            s.startHandshake();
            return (X509Certificate) s.getSession().getPeerCertificates()[0];
        } finally {
            // The server is stopped in finally, so its port is released even when the handshake
            // fails.
            server.stop();
        }
    }

    Path cache() {
        return appData.resolve("tls-cert.pem");
    }

    void fetchFrom(String pem) throws Exception {
        served = pem.getBytes();
        // The URL takes the certificate server's actual port, which was chosen at start.
        Agent.setting("ekma.tlsCertUrl", "https://localhost:" + certServer.getAddress().getPort() + "/cert.pem");
    }

    @Test
    void withoutCacheOrUrlTheEmbeddedCertificateIsServed() throws Exception {
        assertEquals(embedded, servedCertificate());
    }

    @Test
    void newerCachedCertificateForTheSameKeyIsServed() throws Exception {
        String pem = sameKeyPem("-1d", 365, "local.app.example");
        Files.writeString(cache(), pem);
        assertEquals(parse(pem), servedCertificate());
    }

    @Test
    void staleOrForeignCachedCertificateIsDeleted() throws Exception {
        // One candidate is issued from a fixed earlier start for the same key and one for a
        // different key; after each, the embedded certificate is served and the cache file is
        // gone.
        String stale = sameKeyPem("2025/06/01 00:00:00", 3650, "local.app.example");
        String otherKey = Certs.make("local.app.example", "-1d", 365, "SAN=dns:local.app.example").certPem();
        for (String pem : new String[] { stale, otherKey }) {
            Files.writeString(cache(), pem);
            assertEquals(embedded, servedCertificate());
            assertFalse(Files.exists(cache()));
        }
    }

    @Test
    void fresherFetchedCertificateIsServedAndCached() throws Exception {
        String pem = sameKeyPem("-1d", 365, "local.app.example");
        fetchFrom(pem);
        assertEquals(parse(pem), servedCertificate());
        assertEquals(parse(pem), parse(Files.readString(cache())));
    }

    @Test
    void refusedFetchesLeaveTheEmbeddedCertificate() throws Exception {
        String fresh = sameKeyPem("-1d", 365, "local.app.example");
        // Each candidate is refused for one reason: padded past 300 KiB, a different key, another
        // DNS name, expired (started 30 days ago, valid 10), or issued from a fixed earlier start.
        String[] refused = {
            fresh + "\n".repeat(300 * 1024),
            Certs.make("local.app.example", "-1d", 365, "SAN=dns:local.app.example").certPem(),
            sameKeyPem("-1d", 365, "other.example"),
            sameKeyPem("-30d", 10, "local.app.example"),
            sameKeyPem("2025/06/01 00:00:00", 3650, "local.app.example"),
        };
        for (String pem : refused) {
            fetchFrom(pem);
            assertEquals(embedded, servedCertificate());
            assertFalse(Files.exists(cache()));
        }
        served = fresh.getBytes();
        // Even a fresh certificate is refused when the URL uses plain http.
        Agent.setting("ekma.tlsCertUrl", "http://localhost:" + certServer.getAddress().getPort() + "/cert.pem");
        assertEquals(embedded, servedCertificate());
    }
}

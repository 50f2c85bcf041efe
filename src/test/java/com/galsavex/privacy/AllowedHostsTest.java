/*
 * Checks how the agent handles the caller's Origin header and where it listens. Against the shared
 * agent, an origin outside the allowed list gets a 500 with a NOT ALLOWED message. An allowed
 * origin is echoed back, and a call with no Origin gets the local origin with the agent's port. A
 * second agent, started in a JVM of its own with kma.env=dev, answers any origin with a wildcard.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AllowedHostsTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    static String allowOrigin(HttpResponse<String> r) {
        return r.headers().firstValue("Access-Control-Allow-Origin").orElse(null);
    }

    @Test
    void prodRefusesAnOriginNotAllowed() throws Exception {
        HttpResponse<String> r = Agent.get("/conf", "Origin", "https://evil.example");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("Host [https://evil.example] NOT ALLOWED."), r.body());
    }

    @Test
    void allowedOriginAndLocalCallsGetAllowOrigin() throws Exception {
        HttpResponse<String> allowed = Agent.get("/conf", "Origin", "https://local.agent.example");
        assertEquals(200, allowed.statusCode());
        assertEquals("https://local.agent.example", allowOrigin(allowed));

        HttpResponse<String> local = Agent.get("/conf");
        // With no Origin header, the answer names the allowed host with the agent's own port.
        assertEquals("https://local.agent.example:" + Agent.port, allowOrigin(local));
    }

    @Test
    void agentIsNotReachableAtANetworkAddress() throws Exception {
        InetAddress network = null;
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(n.getInetAddresses())) {
                // The last non-loopback IPv4 address found is kept; any one serves, since the test
                // expects the connection there to be refused.
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    network = a;
                }
            }
        }
        // On a machine with only loopback addresses, the test is skipped rather than failed.
        Assumptions.assumeTrue(network != null, "this machine has no network address");
        InetAddress at = network;
        assertThrows(ConnectException.class, () -> new Socket(at, Agent.port).close());
    }

    @Test
    void otherEnvironmentsAllowEveryHost() throws Exception {
        Path home = Files.createTempDirectory("kma-dev");
        int port = Agent.freePort();
        // The second agent gets its own home and temp directory, so its settings and temp files
        // stay apart from the shared agent's, but it uses the same SoftHSM token config.
        Files.writeString(home.resolve(".kmarc"), "ekma.port=" + port + "\nxo.pkcs11.config="
                + Path.of("stubs/softhsm/pkcs11.config").toAbsolutePath() + "\n");
        Process dev = Agent.startAnother(home.resolve("out.log"), "-Dkma.env=dev", "-Duser.home=" + home,
                "-Djava.io.tmpdir=" + home);
        try {
            HttpResponse<String> r = null;
            // Polls up to 150 times with 200 ms between tries, about 30 seconds, until the new
            // JVM's server answers; an IOException means it is not listening yet.
            for (int i = 0; i < 150 && r == null; i++) {
                try {
                    r = Agent.getAt(port, "/conf", "Origin", "https://evil.example");
                } catch (java.io.IOException notYet) {
                    Thread.sleep(200);
                }
            }
            assertEquals(200, r.statusCode(), r.body());
            assertEquals("*", allowOrigin(r));
        } finally {
            // Kills the second JVM and waits for it even when an assertion fails, so it does not
            // keep the port or outlive the run.
            dev.destroyForcibly().waitFor();
        }
    }
}

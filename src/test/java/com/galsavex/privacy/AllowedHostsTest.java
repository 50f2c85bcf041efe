package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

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
        assertEquals("https://local.agent.example:" + Agent.port, allowOrigin(local));
    }

    @Test
    void otherEnvironmentsAllowEveryHost() throws Exception {
        Path home = Files.createTempDirectory("kma-dev");
        int port = Agent.freePort();
        Files.writeString(home.resolve(".kmarc"), "ekma.port=" + port + "\nxo.pkcs11.config="
                + Path.of("stubs/softhsm/pkcs11.config").toAbsolutePath() + "\n");
        Process dev = Agent.startAnother(home.resolve("out.log"), "-Dkma.env=dev", "-Duser.home=" + home,
                "-Djava.io.tmpdir=" + home);
        try {
            HttpResponse<String> r = null;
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
            dev.destroyForcibly().waitFor();
        }
    }
}

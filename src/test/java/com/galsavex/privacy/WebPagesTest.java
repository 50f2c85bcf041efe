/*
 * Tests the agent's page serving over HTTP: the root redirects to the index, the index comes back
 * as HTML, a POST gets an empty body, and bad paths or extensions get a 500 with a JSON message.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebPagesTest {

    /**
     * Runs once before any test, since each test sends its request through Agent.
     */
    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    @Test
    void rootRedirectsToTheIndexPage() throws Exception {
        HttpResponse<String> r = Agent.get("/");
        // The 303 is expected itself, so Agent.get must not follow the redirect.
        assertEquals(303, r.statusCode());
        assertEquals("/www/index.html", r.headers().firstValue("Location").orElse(null));
    }

    @Test
    void indexPageIsServedAsHtml() throws Exception {
        HttpResponse<String> r = Agent.get("/www/index.html");
        assertEquals(200, r.statusCode());
        assertEquals("text/html", r.headers().firstValue("Content-Type").orElse(null));
        assertTrue(r.body().contains("<h1>Key Management Agent</h1>"), r.body());
    }

    @Test
    void postToAPageIsAnsweredWithoutContent() throws Exception {
        HttpResponse<String> r = Agent.post("/www/index.html", Map.of(), null);
        assertEquals(200, r.statusCode());
        assertEquals("", r.body());
    }

    @Test
    void pathsOutsideWwwOrWithOtherExtensionsAreRefused() throws Exception {
        HttpResponse<String> outside = Agent.get("/etc/passwd.html");
        assertEquals(500, outside.statusCode());
        assertTrue(outside.body().contains("\"message\":\"Illegal path => /etc/passwd.html\""), outside.body());
        HttpResponse<String> extension = Agent.get("/www/index.txt");
        assertEquals(500, extension.statusCode());
        assertTrue(extension.body().contains("\"message\":\"Illegal extension => /www/index.txt\""), extension.body());
    }
}

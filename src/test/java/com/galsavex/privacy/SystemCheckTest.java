/*
 * Checks the update report of /systemcheck, which is driven by versions.json in the agent's home.
 * check writes that file, calls the endpoint and returns the first element of the JSON array it
 * answers. The @AfterEach step clears the disableUpdates and version overrides, so each test
 * starts with the default installed version and updates enabled.
 */
package com.galsavex.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SystemCheckTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    @AfterEach
    void enableUpdates() throws Exception {
        Agent.setting("ekma.disableUpdates", null);
        Agent.setting("ekma.version", null);
    }

    static JsonNode check(String versions) throws Exception {
        Files.writeString(Agent.home.resolve("versions.json"), versions);
        return new ObjectMapper().readTree(Agent.get("/systemcheck").body()).get(0);
    }

    @Test
    void newerVersionForThisOsIsAnAlert() throws Exception {
        // The Windows entry's far higher version does not count; the expected 1.0.1 comes from the
        // Linux entry.
        JsonNode r = check("[{\"os\":\"Windows\",\"version\":\"9.0.0\",\"file\":\"w\"},"
                + "{\"os\":\"Linux\",\"version\":\"1.0.1\",\"file\":\"https://downloads.agent.example/kma.deb\"}]");
        assertEquals("Alert", r.get("status").asText());
        assertEquals("New version available: 1.0.1", r.get("message").asText());
        assertEquals("1.0.1", r.get("data").get("version").asText());

        // With 1.0.10 installed, 1.1.0 is still reported as newer: its minor part 1 beats 0
        // although the installed patch 10 is larger.
        Agent.setting("ekma.version", "1.0.10");
        JsonNode minor = check("[{\"os\":\"Linux\",\"version\":\"1.1.0\",\"file\":\"l\"}]");
        assertEquals("New version available: 1.1.0", minor.get("message").asText());
    }

    @Test
    void noUpdateIsOk() throws Exception {
        // An equal version and an older one both give "Ok" with no update.
        for (String v : new String[] { "1.0.0", "0.9.9" }) {
            JsonNode r = check("[{\"os\":\"Windows\",\"version\":\"9.0.0\",\"file\":\"w\"},"
                    + "{\"os\":\"Linux\",\"version\":\"" + v + "\",\"file\":\"l\"}]");
            assertEquals("Ok", r.get("status").asText(), v);
            assertEquals("No updates available.", r.get("message").asText(), v);
        }

        Files.delete(Agent.home.resolve("versions.json"));
        // With the file gone the status stays "Ok", and the message names the file's URI.
        JsonNode unreachable = new ObjectMapper().readTree(Agent.get("/systemcheck").body()).get(0);
        assertEquals("Ok", unreachable.get("status").asText());
        assertEquals("Could not obtain updates from " + Agent.home.resolve("versions.json").toUri(),
                unreachable.get("message").asText());

        Agent.setting("ekma.disableUpdates", "true");
        // Once updates are disabled, even an empty list gets the disabled message.
        assertEquals("Updates are disabled", check("[]").get("message").asText());
    }
}
